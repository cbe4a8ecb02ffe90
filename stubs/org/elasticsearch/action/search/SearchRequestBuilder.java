/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/instance/impl/EsearchFilter and core/service/esearch/ElasticSearchHandler call.
 * execute() goes through the documents of the index (of the types set, all when none) in the order they were
 * first indexed, keeps those the query matches, sorts them (fields missing last), and returns the total and
 * the hits from..from+size (size 10 when not set). An index never written to is missing.
 */
package org.elasticsearch.action.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.action.ActionFuture;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.sort.SortOrder;

public class SearchRequestBuilder {

	private final Map<String, Map<String, Map<String, Map<String, Object>>>> cluster;
	private final String index;
	private List<String> types = new ArrayList<>();
	private QueryBuilder query = QueryBuilders.matchAllQuery();
	private Comparator<Map<String, Object>> sort = (a, b) -> 0;
	private int from = 0, size = 10;

	public SearchRequestBuilder(Map<String, Map<String, Map<String, Map<String, Object>>>> cluster, String index) {
		this.cluster = cluster;
		this.index = index;
	}

	public SearchRequestBuilder setTypes(String... types) {
		this.types = Arrays.asList(types);
		return this;
	}

	public SearchRequestBuilder setQuery(QueryBuilder query) {
		this.query = query;
		return this;
	}

	public SearchRequestBuilder addSort(String field, SortOrder order) {
		Comparator<Object> byValue = QueryBuilders::compare;
		sort = sort.thenComparing(s -> s.get(field),
				Comparator.nullsLast(order == SortOrder.DESC ? byValue.reversed() : byValue));
		return this;
	}

	public SearchRequestBuilder setFrom(int from) {
		this.from = from;
		return this;
	}

	public SearchRequestBuilder setSize(int size) {
		this.size = size;
		return this;
	}

	public SearchRequestBuilder setExplain(boolean explain) {
		return this;
	}

	public ActionFuture<SearchResponse> execute() {
		Map<String, Map<String, Map<String, Object>>> indexTypes = cluster.get(index);
		if (indexTypes == null) {
			throw new IllegalStateException("IndexMissingException[[" + index + "] missing]");
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map.Entry<String, Map<String, Map<String, Object>>> type : indexTypes.entrySet()) {
			if (types.isEmpty() || types.contains(type.getKey())) {
				synchronized (type.getValue()) {
					for (Map<String, Object> source : type.getValue().values()) {
						if (query.test(source)) {
							found.add(new LinkedHashMap<>(source));
						}
					}
				}
			}
		}
		found.sort(sort);
		List<SearchHit> hits = new ArrayList<>();
		for (int i = from; i < Math.min(found.size(), from + size); i++) {
			hits.add(new SearchHit(found.get(i)));
		}
		return new ActionFuture<>(new SearchResponse(new SearchHits(found.size(), hits.toArray(new SearchHit[0]))));
	}
}
