/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls; toString() is the "host:port" that names a cluster.
 */
package org.elasticsearch.common.transport;

public class InetSocketTransportAddress {

	private final String address;

	public InetSocketTransportAddress(String host, int port) {
		// Not resolved, unlike Elasticsearch.
		address = host + ":" + port;
	}

	@Override
	public String toString() {
		return address;
	}
}
