/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/instance/impl/EsearchFilter calls: matches when every must clause does (all when none).
 */
package org.elasticsearch.index.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoolQueryBuilder implements QueryBuilder {

	private final List<QueryBuilder> must = new ArrayList<>();

	public BoolQueryBuilder must(QueryBuilder query) {
		must.add(query);
		return this;
	}

	@Override
	public boolean test(Map<String, Object> source) {
		for (QueryBuilder query : must) {
			if (!query.test(source)) {
				return false;
			}
		}
		return true;
	}
}
