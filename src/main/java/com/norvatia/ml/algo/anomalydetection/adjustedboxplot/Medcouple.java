/*
 * Computes the medcouple, a skewness value, as the median of the kernel (a + b) / (a - b). The
 * kernel is taken over every pair of a centred, scaled value a at or above the median and b at or
 * below it. These pair values form an implicit matrix that decreases along rows and columns, so
 * evaluate never builds it. Instead it keeps per-row column bounds of still-possible cells and
 * uses a weighted median of the row middles as a trial value. It counts cells above and tied with
 * that value by staircase scans and drops the side that cannot hold the target rank. Once few
 * cells remain, it lists them and finishes with a quickselect.
 */
package com.norvatia.ml.algo.anomalydetection.adjustedboxplot;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class Medcouple
{
	/**
	 * A row's middle kernel value with its weight, the number of candidate cells left in that row;
	 * weightedMedian may raise a weight in place.
	 */
	private class Pair
	{
		private double value;
		private double weight;


		private Pair(double value, double weight)
		{
			this.value = value;
			this.weight = weight;
		}
	}


	public Double evaluate(double[] samples)
	{
		// Works on a descending copy, so the caller's array is left untouched; both z arrays below
		// inherit this descending order.
		samples = Arrays.stream(samples).boxed().sorted(Collections.reverseOrder()).mapToDouble(Double::doubleValue).toArray();

		int nOfSamples = samples.length;
		int medianIndex = (nOfSamples - 1) / 2;

		double epsilon1 = Math.ulp(1.0);
		double epsilon2 = Double.MIN_NORMAL;

		double median = nOfSamples % 2 == 1 ? samples[medianIndex] : (samples[medianIndex] + samples[medianIndex + 1]) / 2.0;

		// If the largest sample equals the median within a relative tolerance it returns -1 at
		// once; if the smallest does, it returns 1.
		if (Math.abs(samples[0] - median) < epsilon1 * (epsilon1 + Math.abs(median)))
		{
			return -1.0;
		}

		if (Math.abs(samples[nOfSamples - 1] - median) < epsilon1 * (epsilon1 + Math.abs(median)))
		{
			return 1.0;
		}

		// Dividing by twice the largest magnitude keeps every centred value within [-1, 1].
		double scalingFactor = 2.0 * Math.max(Math.abs(samples[0]), Math.abs(samples[nOfSamples - 1]));

		int sizeOfzPlus = 0;
		int sizeOfzMinus = 0;

		// Samples equal to the median are counted in both zPlus and zMinus, so the two sizes can
		// sum to more than n. For 10, 4, 3, 2, 1 the median is 3 and the scale 20, so zPlus is
		// 0.35, 0.05, 0 and zMinus is 0, -0.05, -0.1, a 3-by-3 matrix of 9 cells.
		for (int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			if (samples[eachSample] >= median)
			{
				sizeOfzPlus++;
			}

			if (samples[eachSample] <= median)
			{
				sizeOfzMinus++;
			}
		}

		double[] zPlus = new double[sizeOfzPlus];
		double[] zMinus = new double[sizeOfzMinus];

		int zPlusPointer = 0, zMinusPointer = 0;

		for (int eachSample = 0; eachSample < nOfSamples; eachSample++)
		{
			if (samples[eachSample] >= median)
			{
				zPlus[zPlusPointer++] = (samples[eachSample] - median) / scalingFactor;
			}

			if (samples[eachSample] <= median)
			{
				zMinus[zMinusPointer++] = (samples[eachSample] - median) / scalingFactor;
			}
		}

		// In the matrix's descending order, leftTotal counts cells ranked ahead of the candidate
		// band and rightTotal counts cells through its right edge; medcoupleIndex is the rank
		// sought, 4 for the 9-cell example.
		int leftTotal = 0;
		int rightTotal = sizeOfzPlus * sizeOfzMinus;
		int medcoupleIndex = rightTotal / 2;

		Pair[] rowMediansAndWeights = null;
		Integer nOfMiddleIndices = null;
		Integer newLeftTotal = null;
		Integer newRightTotal = null;
		Double weightedMedian = null;
		Double weightedMedian_epsilon = null;
		Integer[] leftBoundary = new Integer[sizeOfzPlus];
		Integer[] rightBoundary = new Integer[sizeOfzPlus];
		Integer[] newRightBoundary = null;
		Integer[] newLeftBoundary = null;

		Arrays.fill(rightBoundary, sizeOfzMinus - 1);
		Arrays.fill(leftBoundary, 0);

		// Keeps narrowing while more than sizeOfzPlus candidate cells lie between the two totals.
		while (rightTotal - leftTotal > sizeOfzPlus)
		{
			nOfMiddleIndices = 0;

			for (int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				if (leftBoundary[eachRow] <= rightBoundary[eachRow])
				{
					nOfMiddleIndices++;
				}
			}

			rowMediansAndWeights = new Pair[nOfMiddleIndices];
			int indexPointer = 0;

			for (int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				if (leftBoundary[eachRow] <= rightBoundary[eachRow])
				{
					// Each row with a non-empty band contributes the kernel at its band's middle
					// column, weighted by the band width.
					rowMediansAndWeights[indexPointer++] = new Pair(kernel(zPlus[eachRow], zMinus[(leftBoundary[eachRow] + rightBoundary[eachRow]) / 2], eachRow, (leftBoundary[eachRow] + rightBoundary[eachRow]) / 2, sizeOfzPlus, epsilon2), rightBoundary[eachRow] - leftBoundary[eachRow] + 1);
				}
			}

			weightedMedian = weightedMedian(rowMediansAndWeights);
			weightedMedian_epsilon = epsilon1 * (epsilon1 + Math.abs(weightedMedian));

			newLeftBoundary = new Integer[sizeOfzPlus];

			int eachColumn = 0;

			for (int eachRow = sizeOfzPlus - 1; eachRow >= 0; eachRow--)
			{
				// Rows are walked from the bottom up while the column only moves right, so the
				// scan is linear. newLeftBoundary ends as the last column in each row whose value
				// exceeds the trial value by more than the tolerance, or -1 if there is none.
				while (eachColumn < sizeOfzMinus && kernel(zPlus[eachRow], zMinus[eachColumn], eachRow, eachColumn, sizeOfzPlus, epsilon2) - weightedMedian > weightedMedian_epsilon)
				{
					eachColumn++;
				}

				newLeftBoundary[eachRow] = eachColumn - 1;
			}

			newRightBoundary = new Integer[sizeOfzPlus];

			int eachColumn1 = sizeOfzMinus - 1;

			for (int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
			{
				// Mirror scan from the top row and the rightmost column; each newRightBoundary
				// entry is the count of columns in that row whose value is not below the trial
				// value minus the tolerance.
				while (eachColumn1 >= 0 && kernel(zPlus[eachRow], zMinus[eachColumn1], eachRow, eachColumn1, sizeOfzPlus, epsilon2) - weightedMedian < -weightedMedian_epsilon)
				{
					eachColumn1--;
				}

				newRightBoundary[eachRow] = eachColumn1 + 1;
			}

			// Adding sizeOfzPlus turns last-index values into counts, so newLeftTotal counts cells
			// above the trial value and newRightTotal counts cells at or above it.
			newLeftTotal = Arrays.stream(newLeftBoundary).mapToInt(i -> i).sum() + sizeOfzPlus;
			newRightTotal = Arrays.stream(newRightBoundary).mapToInt(i -> i).sum();

			// If the target rank falls among the larger cells, the band shrinks from the right. If
			// it falls among cells tied with the trial value, that value is the answer. Otherwise
			// the band shrinks from the left.
			if (medcoupleIndex <= newLeftTotal - 1)
			{
				rightBoundary = newLeftBoundary;
				rightTotal = newLeftTotal;
			}

			else if (medcoupleIndex <= newRightTotal - 1)
			{
				return weightedMedian;
			}

			else
			{
				leftBoundary = newRightBoundary;
				leftTotal = newRightTotal;
			}
		}

		int nOfRemainingCells = 0;

		for (int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
		{
			nOfRemainingCells += rightBoundary[eachRow] - leftBoundary[eachRow] + 1;
		}

		Double[] remainingCells = new Double[nOfRemainingCells];

		int indexPointer = 0;

		for (int eachRow = 0; eachRow < sizeOfzPlus; eachRow++)
		{
			for (int eachColumn = leftBoundary[eachRow]; eachColumn <= rightBoundary[eachRow]; eachColumn++)
			{
				remainingCells[indexPointer++] = kernel(zPlus[eachRow], zMinus[eachColumn], eachRow, eachColumn, sizeOfzPlus, epsilon2);
			}
		}

		// Subtracting leftTotal removes the cells ranked ahead of the band, so the rank is taken
		// within the remaining list.
		return select_kth_smallest_1d(remainingCells, 0, nOfRemainingCells - 1, medcoupleIndex - leftTotal);
	}


	private double kernel(double zPlusElement, double zMinusElement, int zPlus_index, int zMinus_index, int sizeOfzPlus, double epsilon)
	{
		// Pairs that both sit at the median within the tolerance get -1, 0 or 1 from their
		// positions, so the matrix stays ordered; with three zPlus rows and the median at row 2,
		// column 0, this is signum(0) = 0.
		if (Math.abs(zPlusElement - zMinusElement) <= 2.0 * epsilon)
		{
			return Math.signum(sizeOfzPlus - 1 - zPlus_index - zMinus_index);
		}

		// For a >= 0 >= b this value grows with both a and b, which gives the descending order
		// along rows and columns that the scans rely on.
		return (zPlusElement + zMinusElement) / (zPlusElement - zMinusElement);
	}


	/**
	 * Picks the pair value where the cumulative weight crosses half the total. It quickselects the
	 * middle of the active range, sums the weights on each side as fractions of the total, and
	 * keeps the heavier side. The other side's fraction is added to the pivot pair's weight. The
	 * array is reordered and weights are changed in place.
	 */
	private Double weightedMedian(Pair[] pairs)
	{
		int startIndex = 0;
		int endIndex = pairs.length - 1;

		double totalWeight = Arrays.stream(pairs).mapToDouble(d -> d.weight).sum();

		Integer diff = 0;
		Integer medianIndex = null;
		Double median = null, weightLeft = 0.0, weightRight = 0.0, weightedMedian = null;

		while (weightLeft >= 0.0 && weightRight >= 0.0)
		{
			diff = endIndex - startIndex + 1;

			if (diff == 1)
			{
				weightedMedian = pairs[startIndex].value;
				break;
			}

			// With two pairs left the heavier one wins, and the first one wins a tie.
			if (diff == 2)
			{
				if (pairs[startIndex].weight >= pairs[endIndex].weight)
				{
					weightedMedian = pairs[startIndex].value;
				}
				else
				{
					weightedMedian = pairs[endIndex].value;
				}

				break;
			}

			medianIndex = startIndex + (diff - 1) / 2;
			median = select_kth_smallest_2d(pairs, startIndex, endIndex, medianIndex);

			weightLeft = 0.0;

			for (int eachElement = startIndex; eachElement < medianIndex; eachElement++)
			{
				weightLeft += pairs[eachElement].weight;
			}

			weightRight = 0.0;

			for (int eachElement = medianIndex + 1; eachElement <= endIndex; eachElement++)
			{
				weightRight += pairs[eachElement].weight;
			}

			weightLeft /= totalWeight;
			weightRight /= totalWeight;

			if (weightLeft < 0.5 && weightRight < 0.5)
			{
				weightedMedian = median;
				break;
			}

			if (weightLeft > 0.5)
			{
				pairs[medianIndex].weight += weightRight;
				endIndex = medianIndex;
			}
			else
			{
				pairs[medianIndex].weight += weightLeft;
				startIndex = medianIndex;
			}
		}

		return weightedMedian;
	}


	private <T> void swap(T[] objectArray, int xIndex, int yIndex)
	{
		T object = objectArray[xIndex];
		objectArray[xIndex] = objectArray[yIndex];
		objectArray[yIndex] = object;
	}


	/**
	 * Lomuto-style partition that moves greater values to the front, so positions run from largest
	 * to smallest; it returns the pivot's final index.
	 */
	private int partition_1d(Double[] values, int startIndex, int endIndex, int pivotIndex)
	{
		swap(values, pivotIndex, endIndex);

		double pivotValue = values[endIndex];

		int storeIndex = startIndex - 1;

		for (int j = startIndex; j < endIndex; j++)
		{
			if (values[j] > pivotValue)
			{
				storeIndex += 1;
				swap(values, storeIndex, j);
			}
		}

		swap(values, storeIndex + 1, endIndex);

		return storeIndex + 1;
	}


	/**
	 * Quickselect over the descending partition, so k counts positions from the largest value,
	 * with k = 0 being the largest. A fresh random pivot is drawn each round, and the array is
	 * reordered in place.
	 */
	private Double select_kth_smallest_1d(Double[] values, int startIndex, int endIndex, int k)
	{
		int end = endIndex;
		Double kth_smallest = null;

		while (startIndex >= 0 && endIndex <= end)
		{
			if (startIndex == endIndex)
			{
				kth_smallest = values[startIndex];
				break;
			}

			int pivotIndex = new Random().ints(startIndex, endIndex + 1).findFirst().getAsInt();

			pivotIndex = partition_1d(values, startIndex, endIndex, pivotIndex);

			if (k == pivotIndex)
			{
				kth_smallest = values[k];
				break;
			}

			if (k < pivotIndex)
			{
				endIndex = pivotIndex - 1;
			}
			else
			{
				startIndex = pivotIndex + 1;
			}
		}

		return kth_smallest;
	}


	/**
	 * Same partition as partition_1d, ordering pairs by value alone; weights move with their
	 * pairs.
	 */
	private int partition_2d(Pair[] pairs, int startIndex, int endIndex, int pivotIndex)
	{
		swap(pairs, pivotIndex, endIndex);

		double pivotValue = pairs[endIndex].value;

		int storeIndex = startIndex - 1;

		for (int j = startIndex; j < endIndex; j++)
		{
			if (pairs[j].value > pivotValue)
			{
				storeIndex += 1;
				swap(pairs, storeIndex, j);
			}
		}

		swap(pairs, storeIndex + 1, endIndex);

		return storeIndex + 1;
	}


	/**
	 * Same selection as select_kth_smallest_1d on pair values; weightedMedian uses it to place the
	 * middle value of its active range at index k, with larger values before it.
	 */
	private Double select_kth_smallest_2d(Pair[] pairs, int startIndex, int endIndex, int k)
	{
		int end = endIndex;
		Double kth_smallest = null;

		while (startIndex >= 0 && endIndex <= end)
		{
			if (startIndex == endIndex)
			{
				kth_smallest = pairs[startIndex].value;
				break;
			}

			int pivotIndex = new Random().ints(startIndex, endIndex + 1).findFirst().getAsInt();

			pivotIndex = partition_2d(pairs, startIndex, endIndex, pivotIndex);

			if (k == pivotIndex)
			{
				kth_smallest = pairs[k].value;
				break;
			}

			if (k < pivotIndex)
			{
				endIndex = pivotIndex - 1;
			}
			else
			{
				startIndex = pivotIndex + 1;
			}
		}

		return kth_smallest;
	}
}
