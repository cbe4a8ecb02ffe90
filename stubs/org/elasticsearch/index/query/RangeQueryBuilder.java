/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/instance/impl/EsearchFilter calls: the field lies between from and to, both included
 * (QueryBuilders.compare); a bound not given is open.
 */
package org.elasticsearch.index.query;

import java.util.Map;

public class RangeQueryBuilder implements QueryBuilder {

	private final String name;
	private Object from, to;

	public RangeQueryBuilder(String name) {
		this.name = name;
	}

	public RangeQueryBuilder from(Object from) {
		this.from = from;
		return this;
	}

	public RangeQueryBuilder to(Object to) {
		this.to = to;
		return this;
	}

	@Override
	public boolean test(Map<String, Object> source) {
		Object value = source.get(name);
		return value != null && (from == null || QueryBuilders.compare(value, from) >= 0)
				&& (to == null || QueryBuilders.compare(value, to) <= 0);
	}
}
