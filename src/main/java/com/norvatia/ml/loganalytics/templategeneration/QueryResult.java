/*
 * Wraps a JSON array as a query response; toJSON returns the same array reference given to the
 * constructor, so later changes to it show through.
 */
package com.norvatia.ml.loganalytics.templategeneration;

import com.norvatia.ml.wrapper.api.query.QueryResponse;

import org.json.JSONArray;

/**
 * Model for query result
 */
public class QueryResult implements QueryResponse {

	private JSONArray consolidatedResult = null;

	public JSONArray getConsolidatedResult() {
		return consolidatedResult;
	}
	
	public QueryResult( JSONArray consolidatedResult ){
		this.consolidatedResult = consolidatedResult;
	}
	
	@Override
	public JSONArray toJSON() {
		return this.consolidatedResult;
	}
	
}
