/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * what core/service/esearch/ElasticSearchHandler calls, and the getters Client.update reads. Updates are seen
 * at once, so refresh changes nothing.
 */
package org.elasticsearch.action.update;

import org.elasticsearch.common.xcontent.XContentBuilder;

public class UpdateRequest {

	private String index, type, id, source;

	public UpdateRequest index(String index) {
		this.index = index;
		return this;
	}

	public UpdateRequest type(String type) {
		this.type = type;
		return this;
	}

	public UpdateRequest id(String id) {
		this.id = id;
		return this;
	}

	public UpdateRequest doc(XContentBuilder doc) {
		source = doc.string();
		return this;
	}

	public UpdateRequest refresh(boolean refresh) {
		return this;
	}

	public String index() {
		return index;
	}

	public String type() {
		return type;
	}

	public String id() {
		return id;
	}

	public String source() {
		return source;
	}
}
