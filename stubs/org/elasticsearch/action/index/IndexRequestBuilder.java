/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls. Puts the source (JSON, parsed with Gson) under
 * its id in the documents of its index and type; without an id (null or empty) it takes a generated one, kept
 * for the request's later runs. Documents are searchable at once, so setRefresh changes nothing.
 */
package org.elasticsearch.action.index;

import java.util.Map;
import java.util.UUID;

import org.elasticsearch.action.ActionFuture;

import com.google.gson.Gson;

public class IndexRequestBuilder {

	private final Map<String, Map<String, Object>> docs;
	private String id, source;

	public IndexRequestBuilder(Map<String, Map<String, Object>> docs, String id) {
		this.docs = docs;
		this.id = id;
	}

	public IndexRequestBuilder setRefresh(boolean refresh) {
		return this;
	}

	public IndexRequestBuilder setSource(String source) {
		this.source = source;
		return this;
	}

	@SuppressWarnings("unchecked")
	public ActionFuture<IndexResponse> execute() {
		if (id == null || id.isEmpty()) {
			id = UUID.randomUUID().toString();
		}
		docs.put(id, new Gson().fromJson(source, Map.class));
		return new ActionFuture<>(new IndexResponse());
	}
}
