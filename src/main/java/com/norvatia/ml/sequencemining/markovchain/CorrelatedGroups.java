package com.norvatia.ml.sequencemining.markovchain;

import java.util.ArrayList;

/**
 * Events of one sequence grouped together, in the order they joined the group.
 */
public class CorrelatedGroups {

	private ArrayList<String> alerts = new ArrayList<String>();

	public CorrelatedGroups(String alert) {
		alerts.add(alert);
	}

	/**
	 * The event added last.
	 */
	public String getLatestAlert() {
		return alerts.get(alerts.size() - 1);
	}

	public void addAlert(String alert) {
		alerts.add(alert);
	}

}
