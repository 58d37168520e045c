/*
 * Turns per-variable time series into a lag-aligned matrix for a conditional independence test.
 * constructArray validates the (variable, lag) tuples of x, y and z, picks a cut-off lag and
 * labels each row 0, 1 or 2 for x, y or z. It then screens out constant series and fills
 * constructedArray and xyz, which the getters return as null until it has run. A null array after
 * the call means the test cannot proceed.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import com.norvatia.ml.statistics.BasicStatistics;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DataProcessing {

    public enum CutOff {
        TWO_TAU_MAX,
        MAX_LAG,
        MAX_LAG_OR_TAU_MAX
    }
    /**
     * The outer list is indexed by variable and each inner list is that variable's series over
     * time; the shortest referenced series bounds the sample count.
     */
    private ArrayList<ArrayList<Double>> dataList = null;
    private double[][] constructedArray;
    private int[] xyz;

    public DataProcessing(ArrayList<ArrayList<Double>> dataList) {
        this.dataList = dataList;
    }

    public ArrayList<ArrayList<Double>> getDataList() {
        return dataList;
    }

    public double[][] getConstructedArray() {
        return constructedArray;
    }
    public int[] getXyz() {
        return xyz;
    }

    public void constructArray(Set<int[]> x, Set<int[]> y, Set<int[]> z, int tauMax, CutOff cutoff)
            throws MLException {

        int dataPoints = dataList.get(0).size();
        int attributes = dataList.size();

        boolean preCheck = true;
        // Tuples that are also in x or y are removed from z. Set membership of int[] compares
        // references, so only the same array objects match.
        for(int[] element : x) {
            if(z.contains(element)) {
                z.remove(element);
            }
        }
        for(int[] element : y) {
            if(z.contains(element)) {
                z.remove(element);
            }
        }

        // this also checks for any incorrect, mis typed or out of index nodes that user might
        // have provided in the x, y or z
        List<int[]> xYZ = new ArrayList<>();
        // Order matters: x rows come first, then y, then z, and xyz labels the rows by these
        // positions.
        xYZ.addAll(x);
        xYZ.addAll(y);
        xYZ.addAll(z);
        int dim = xYZ.size();

        int min = Integer.MAX_VALUE;
        for(int[] eachArray : xYZ) {
            int size = dataList.get(eachArray[0]).size();
            if(size < min)
                min = size;
        }
        dataPoints = min;

        checkNodes(y, xYZ, attributes, dim);

        int maxLag = 0;
        // For example, with lags -3, 0 and -1 and tauMax 2, TWO_TAU_MAX gives 4, MAX_LAG gives 3
        // and MAX_LAG_OR_TAU_MAX gives max(2, 3) = 3.
        if(cutoff == CutOff.TWO_TAU_MAX) {

            maxLag = 2 * tauMax;
        } else if(cutoff == CutOff.MAX_LAG) {

            for(int[] tuple : xYZ) {
                if(tuple[1] < maxLag) {
                    maxLag = tuple[1];
                }
            }
            maxLag = Math.abs(maxLag);
        } else {
            maxLag = Math.max(tauMax, getMaxLagfromList(xYZ));
        }

        int xyz[] = new int[dim];
        int xSize = x.size();
        int ySize = y.size();
        for(int i = 0; i < xSize; i++)
            xyz[i] = 0;

        for(int i = xSize; i < xSize + ySize; i++)
            xyz[i] = 1;

        for(int i = xSize + ySize; i < dim; i++)
            xyz[i] = 2;
        this.xyz = xyz;

        // This is the number of aligned columns. With 100 points and maxLag 3 there are 97
        // columns, a lag -2 row reads indices 1..98 and a lag 0 row reads 3..99, so every row
        // stays inside its series because lags are never positive.
        int bound = dataPoints - maxLag;
        ArrayList<ArrayList<Double>> testDataList = new ArrayList<>();
        boolean zeroVariance = false;
        // Too few samples skip the check; the array is then null below. A constant x or y makes
        // the array null, and a constant condition row is dropped.
        if(preCheck && bound > 0) {
            int count = 0;
            // The loop iterates over a copy, so removing a constant tuple from xYZ does not
            // disturb it. Variance is measured on the first bound raw values of each series, not
            // on the lagged window. A constant series among the first two rows checked aborts the
            // build, and a later one is dropped.
            for(int[] eachArray : new ArrayList<>(xYZ)) {
                BasicStatistics bs = new BasicStatistics(dataList.get(eachArray[0])
                                                       .subList(0, bound)
                                                       .stream()
                                                       .mapToDouble(f->f)
                                                       .toArray());
                if(bs.getVariance() == 0) {
                    if(count == 0 || count == 1) {
                        zeroVariance = true;
                        break;
                    }
                    else {
                        xYZ.remove(eachArray);
                        // Shrinking xyz by one drops the last label, which is a z label whenever z
                        // is non-empty, so xyz stays the same length as xYZ.
                        this.xyz = Arrays.copyOf(this.xyz, --dim);
                    }
                }
                count++;
            }
        }
        // The matrix is built only when there are more columns than rows; otherwise
        // constructedArray is null.
        if(bound > dim && bound > 0 && !zeroVariance) {
            double[][] laggedArray = new double[dim][bound];
            for(int i = 0; i < dim; i++) {
                int[] tuple = xYZ.get(i);
                for(int j = 0; j < bound; j++) {
                    laggedArray[i][j] = dataList.get(tuple[0]).get(j + maxLag + tuple[1]);
                }
            }
            constructedArray = laggedArray;
        }
        else {
            constructedArray = null;
        }
    }

    /**
     * Returns the magnitude of the most negative lag, or 0 when no lag is negative or the list is
     * empty.
     */
    private static int getMaxLagfromList(List<int[]> xYZ) {

        int maxLag = 0;
        for(int[] tuple : xYZ) {
            if(tuple[1] < maxLag) {
                maxLag = tuple[1];
            }
        }
        return Math.abs(maxLag);
    }

    /**
     * Throws BAD_REQUEST unless every tuple is (variable, lag) with lag at most 0 and variable in
     * 0..n-1, and at least one y tuple has lag 0, so an empty y fails.
     */
    private static void checkNodes(Set<int[]> y, List<int[]> xYZ, int n, int dim) throws MLException {

        if(xYZ.size() != dim) {
            throw new MLException(StatusCode.BAD_REQUEST, "Size of xYZ must be equal to dim", null);
        }
        for(int[] tuple : xYZ) {
            if(tuple.length != 2) {
                throw new MLException(StatusCode.BAD_REQUEST,
                                      "X, Y, Z must be lists of tuples in format [(var, -lag),...], " +
                                              "eg., [(2, -2), (1, 0), ...]", null);
            }
            if(tuple[1] > 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "Lags should be less than one!", null);
            }
            if(tuple[0] >= n || tuple[0] < 0) {
                throw new MLException(StatusCode.BAD_REQUEST, "Node indices should be in the range 0 to n-1!", null);
            }
        }

        boolean zeroLag = false;
        for(int[] input : y) {
            if(input[1] == 0) {
                zeroLag = true;
                break;
            }
        }
        if(!zeroLag) {
            throw new MLException(StatusCode.BAD_REQUEST, "At least one Y node should have a zero lag", null);
        }
    }
}
