/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls. execute() runs the index requests added so far.
 */
package org.elasticsearch.action.bulk;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.index.IndexRequestBuilder;

public class BulkRequestBuilder {

	private final List<IndexRequestBuilder> requests = new ArrayList<>();

	public BulkRequestBuilder add(IndexRequestBuilder request) {
		requests.add(request);
		return this;
	}

	public ActionFuture<Void> execute() {
		// Runs each singly; Elasticsearch sends one bulk.
		for (IndexRequestBuilder request : requests) {
			request.execute();
		}
		return new ActionFuture<>(null);
	}
}
