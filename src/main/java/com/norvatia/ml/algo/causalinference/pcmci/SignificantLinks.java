/*
 * Serializable record of one detected link: parent name, lag, p-value and test value, set through
 * the full constructor or the no-argument one plus setters.
 */
package com.norvatia.ml.algo.causalinference.pcmci;

import java.io.Serializable;

public class SignificantLinks implements Serializable {
	private static final long serialVersionUID = 1L;
	private String parent;
	private int lag;
	private double pval;
	private double val;
	
	public SignificantLinks() {
		super();
	}

	public SignificantLinks(String parent, int lag, double pval, double val) {
		super();
		this.parent = parent;
		this.lag = lag;
		this.pval = pval;
		this.val = val;
	}

	/**
	 * Returns the single parent name stored by setParent or the constructor.
	 */
	public String getParents() {
		return this.parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public int getLag() {
		return this.lag;
	}

	public void setLag(int lag) {
		this.lag = lag;
	}

	public double getPval() {
		return this.pval;
	}

	public void setPval(double pval) {
		this.pval = pval;
	}

	public double getVal() {
		return this.val;
	}

	public void setVal(double val) {
		this.val = val;
	}
}
