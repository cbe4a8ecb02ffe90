/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * the type ElasticSearchHandler.createIndexResponse returns; no caller reads it.
 */
package org.elasticsearch.action.index;

public class IndexResponse {
}
