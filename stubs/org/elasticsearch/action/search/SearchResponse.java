/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls.
 */
package org.elasticsearch.action.search;

import org.elasticsearch.search.SearchHits;

public class SearchResponse {

	private final SearchHits hits;

	public SearchResponse(SearchHits hits) {
		this.hits = hits;
	}

	public SearchHits getHits() {
		return hits;
	}
}
