/*
 * Stand-in for the Elasticsearch 1.x client (org.elasticsearch:elasticsearch), which fails on Java 9+:
 * only what core/service/esearch/ElasticSearchHandler calls. Writes one flat JSON object, names and values
 * written by Gson.
 */
package org.elasticsearch.common.xcontent;

import com.google.gson.Gson;

public class XContentBuilder {

	private final StringBuilder json = new StringBuilder();
	private final Gson gson = new Gson();

	public XContentBuilder startObject() {
		json.append('{');
		return this;
	}

	public XContentBuilder field(String name, Object value) {
		if (json.charAt(json.length() - 1) != '{') {
			json.append(',');
		}
		// Gson formats dates, unlike Elasticsearch's ISO text.
		json.append(gson.toJson(name)).append(':').append(gson.toJson(value));
		return this;
	}

	public XContentBuilder endObject() {
		json.append('}');
		return this;
	}

	public String string() {
		return json.toString();
	}
}
