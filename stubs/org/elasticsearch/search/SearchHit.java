/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls: a copy of the document's source.
 */
package org.elasticsearch.search;

import java.util.Map;

public class SearchHit {

	private final Map<String, Object> source;

	public SearchHit(Map<String, Object> source) {
		this.source = source;
	}

	public Map<String, Object> getSource() {
		return source;
	}
}
