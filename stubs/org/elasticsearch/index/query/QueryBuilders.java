/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/instance/impl/EsearchFilter calls, and compare(), the stand-in's own order of values.
 * Fields are compared whole (as not-analyzed fields): by value when both sides are numbers (or numeric text),
 * else as text. A multi-match query matches when a word of the text (letters and digits, any case) is a word of
 * one of the fields.
 */
package org.elasticsearch.index.query;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class QueryBuilders {

	public static QueryBuilder matchAllQuery() {
		return source -> true;
	}

	public static BoolQueryBuilder boolQuery() {
		return new BoolQueryBuilder();
	}

	public static QueryBuilder termQuery(String name, Object value) {
		return source -> source.get(name) != null && compare(source.get(name), value) == 0;
	}

	public static RangeQueryBuilder rangeQuery(String name) {
		return new RangeQueryBuilder(name);
	}

	public static QueryBuilder multiMatchQuery(Object text, String... fieldNames) {
		Set<String> words = words(text);
		return source -> {
			for (String name : fieldNames) {
				if (source.get(name) != null && !Collections.disjoint(words, words(source.get(name)))) {
					return true;
				}
			}
			return false;
		};
	}

	private static Set<String> words(Object value) {
		Set<String> words = new HashSet<>(Arrays.asList(String.valueOf(value).toLowerCase().split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	public static int compare(Object a, Object b) {
		try {
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		} catch (NumberFormatException e) {
			return a.toString().compareTo(b.toString());
		}
	}
}
