package com.norvatia.ml.algo.clustering.kmeansplusplus;

import com.norvatia.ml.statistics.BasicStatistics;

import java.util.HashSet;

/**
 * Holds a centroid array, which is kept as given and not copied.
 */
public class Cluster {
	
	/**
	 * Centroid
	 */
	double[] centroid = null;
	/**
	 * BasicStatistics for each Cluster.
	 */
	BasicStatistics bstatistics = null;
	/**
	 * Index is HashSet containing index where 
	 * particular Elements from training data belongs.
	 */
	HashSet<Integer> index = null;
	
	/**
	 * The constructor will take centroid as input.
	 * 
	 * @param centroid
	 */
	public Cluster(double[] centroid) {
		this.centroid = centroid;
	}
	
	/**
	 * Returns the indices of the training elements
	 * belonging to this cluster.
	 */
	public HashSet<Integer> getIndex() {
		// Stays null until setIndex is called.
		return index;
	}
	
	/**
	 * Returns this so that calls can be chained.
	 */
	public Cluster setIndex(HashSet<Integer> index) {
		this.index = index;
		return this;
	}
	
	public double[] getCentroid() {
		return centroid;
	}

	protected void setCentroid(double[] centroid) {
		this.centroid = centroid;
	}

	public BasicStatistics getBstatistics() {
		return bstatistics;
	}

	protected void setBstatistics(BasicStatistics bstatistics) {
		this.bstatistics = bstatistics;

	}
}
