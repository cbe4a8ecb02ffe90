/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls (it catches the IOException declared here).
 */
package org.elasticsearch.common.xcontent;

import java.io.IOException;

public class XContentFactory {

	public static XContentBuilder jsonBuilder() throws IOException {
		return new XContentBuilder();
	}
}
