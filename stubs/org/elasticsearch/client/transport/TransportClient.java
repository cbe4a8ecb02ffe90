/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls. The address names the in-memory cluster (see Client).
 */
package org.elasticsearch.client.transport;

import java.util.concurrent.ConcurrentHashMap;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class TransportClient extends Client {

	public TransportClient addTransportAddress(InetSocketTransportAddress address) {
		// Replaces the cluster; Elasticsearch adds nodes.
		cluster = CLUSTERS.computeIfAbsent(address.toString(), a -> new ConcurrentHashMap<>());
		return this;
	}
}
