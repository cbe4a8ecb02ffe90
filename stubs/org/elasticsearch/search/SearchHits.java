/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls: the number of matching documents and the hits
 * of the page asked for.
 */
package org.elasticsearch.search;

public class SearchHits {

	private final long totalHits;
	private final SearchHit[] hits;

	public SearchHits(long totalHits, SearchHit[] hits) {
		this.totalHits = totalHits;
		this.hits = hits;
	}

	public long getTotalHits() {
		return totalHits;
	}

	public SearchHit[] getHits() {
		return hits;
	}
}
