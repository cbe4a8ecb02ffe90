/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls. execute() removes the document with that id.
 */
package org.elasticsearch.action.delete;

import java.util.Map;

import org.elasticsearch.action.ActionFuture;

public class DeleteRequestBuilder {

	private final Map<String, Map<String, Object>> docs;
	private final String id;

	public DeleteRequestBuilder(Map<String, Map<String, Object>> docs, String id) {
		this.docs = docs;
		this.id = id;
	}

	public ActionFuture<Void> execute() {
		// Unlike Elasticsearch, reports no found flag.
		docs.remove(id);
		return new ActionFuture<>(null);
	}
}
