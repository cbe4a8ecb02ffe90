/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/instance/impl/EsearchFilter uses.
 */
package org.elasticsearch.search.sort;

public enum SortOrder {
	ASC, DESC
}
