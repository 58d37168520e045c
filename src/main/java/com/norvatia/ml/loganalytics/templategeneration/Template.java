package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.statistics.BasicStatistics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Model to hold clusters
 * <p>
 * It is a key value pair, here key is the number of tokens for the cluster and
 * the value is corresponding clusters
 * </p>
 * 
 */
public class Template {

	/**
	 * Keyed by token count. LogCluster compares and updates templates position by position, so a
	 * log is only matched against clusters of its own length. This is null until set when the
	 * empty constructor is used.
	 */
	private HashMap<Integer, ArrayList<LogCluster>> templates = null;

	private BasicStatistics basicStatictics = null;

	/**
	 * Constructor to create an empty template
	 */
	public Template() {
	}

	/**
	 * Constructor to initialise the template
	 * 
	 * @param logGroup : Intial cluster
	 */
	public Template(HashMap<Integer, ArrayList<LogCluster>> logGroup) {
		this.templates = logGroup;
	}

	/**
	 * Get all the cluster
	 * 
	 * @return templates : Map of clusters for the log data
	 */
	public HashMap<Integer, ArrayList<LogCluster>> getTemplates() {
		return templates;
	}

	/**
	 * Sets the cluster
	 * 
	 * @param templates
	 */
	public Template setTemplates(HashMap<Integer, ArrayList<LogCluster>> templates) {
		this.templates = templates;
		// Returns this so calls can be chained.
		return this;
	}

	/**
	 * @return the basicStatictics
	 */
	public BasicStatistics getBasicStatictics() {
		return basicStatictics;
	}

	/**
	 * @param basicStatictics the basicStatictics to set
	 */
	public void setBasicStatictics(BasicStatistics basicStatictics) {
		this.basicStatictics = basicStatictics;
	}

}
