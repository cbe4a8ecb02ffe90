/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * the type core/service/instance/impl/EsearchFilter passes around; here a test on a document's source.
 */
package org.elasticsearch.index.query;

import java.util.Map;
import java.util.function.Predicate;

public interface QueryBuilder extends Predicate<Map<String, Object>> {
}
