/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler and core/service/instance/impl/EsearchFilter call.
 * No server: each cluster is a map in memory, one per "host:port" a client was given, shared by every client
 * of the JVM (index -> type -> id -> source, the source parsed with Gson from the JSON the request carried).
 * An index request creates its index and type; the documents outlive close().
 */
package org.elasticsearch.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.update.UpdateRequest;

import com.google.gson.Gson;

public class Client {

	/** host:port -> index -> type -> id -> source */
	protected static final Map<String, Map<String, Map<String, Map<String, Map<String, Object>>>>> CLUSTERS = new ConcurrentHashMap<>();

	/** index -> type -> id -> source of the cluster this client was given */
	protected Map<String, Map<String, Map<String, Map<String, Object>>>> cluster;

	private Map<String, Map<String, Object>> docs(String index, String type) {
		return cluster.computeIfAbsent(index, i -> new ConcurrentHashMap<>()).computeIfAbsent(type,
				t -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	public BulkRequestBuilder prepareBulk() {
		return new BulkRequestBuilder();
	}

	public IndexRequestBuilder prepareIndex(String index, String type) {
		return prepareIndex(index, type, null);
	}

	public IndexRequestBuilder prepareIndex(String index, String type, String id) {
		return new IndexRequestBuilder(docs(index, type), id);
	}

	/** the given fields replace or join those of the document; a missing document stays missing */
	@SuppressWarnings("unchecked")
	public ActionFuture<Void> update(UpdateRequest request) {
		Map<String, Map<String, Object>> docs = docs(request.index(), request.type());
		synchronized (docs) {
			Map<String, Object> doc = docs.get(request.id());
			if (doc != null) {
				doc.putAll(new Gson().fromJson(request.source(), Map.class));
			}
		}
		return new ActionFuture<>(null);
	}

	public DeleteRequestBuilder prepareDelete(String index, String type, String id) {
		return new DeleteRequestBuilder(docs(index, type), id);
	}

	public SearchRequestBuilder prepareSearch(String index) {
		return new SearchRequestBuilder(cluster, index);
	}

	public void close() {
	}
}
