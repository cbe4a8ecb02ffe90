/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * what the requests' execute() and Client.update(...) return. The stand-in does the work at once, so the
 * response is ready; Void where the callers do not read it.
 */
package org.elasticsearch.action;

public class ActionFuture<T> {

	private final T response;

	public ActionFuture(T response) {
		this.response = response;
	}

	public T actionGet() {
		return response;
	}

	public T get() {
		return response;
	}
}
