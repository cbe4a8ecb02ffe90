/*
 * Wraps an Elasticsearch transport client for indexing, updating, deleting and searching
 * documents. createIndexResponse with an id queues a request in a shared bulk builder that waits
 * until commit sends the batch, while the variant without an id sends at once. toJsonData turns a
 * field map into the JSON source those methods take, and searcher flattens hits into maps of
 * chosen fields. close releases the client.
 */
package com.quavovik.eibs.core.service.esearch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

public class ElasticSearchHandler {

	private Client client;
	private Logger logger;
	/**
	 * Created in the constructor; commit sends it but does not replace it, so its queued requests
	 * stay in it until setBulkRequestBuilder creates a new empty one.
	 */
	private BulkRequestBuilder bulkRequestBuilder;

	/**
	 * @return the bulkRequestBuilder
	 */
	public BulkRequestBuilder getBulkRequestBuilder() {
		return bulkRequestBuilder;
	}

	/**
	 * 从当前客户端新建一个批量请求
	 */
	public void setBulkRequestBuilder() {
		bulkRequestBuilder = client.prepareBulk();
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public ElasticSearchHandler(String ipAddress, Logger logger) {
		// Connects on port 9300, the transport port, of the given host.
		this.client = new TransportClient()
				.addTransportAddress(new InetSocketTransportAddress(ipAddress, 9300));
		this.setBulkRequestBuilder();
		this.logger = logger;
	}

	public String toJsonData(Map<String, Object> map) {
		String jsondata = null;
		try {
			XContentBuilder jsonBuild = XContentFactory.jsonBuilder();
			jsonBuild.startObject();
			for (String field : map.keySet()) {
				jsonBuild.field(field, map.get(field));
			}
			jsonBuild.endObject();
			// On IOException the trace is printed and null is returned. Example: a map of name to
			// "x" yields {"name":"x"}, with fields in the map's key order.
			jsondata = jsonBuild.string();
			logger.debug("store data=" + jsondata);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsondata;
	}

	public void commit() {
		// Blocks until the whole batch returns; the failures of single items inside the bulk
		// response are not inspected.
		this.bulkRequestBuilder.execute().actionGet();
	}

	public void close() {
		if (this.client != null) {
			this.client.close();
		}
	}

	public void createIndexResponse(String indexname, String type, String index, String jsondata) {

		// The explicit id replaces any document with that id, and refresh makes it searchable
		// right after the bulk runs.
		this.bulkRequestBuilder.add(client.prepareIndex(indexname, type, index).setRefresh(true).setSource(jsondata));
	}

	public void updatebyIndex(String indexname, String type, String id, List<String[]> list)
			throws IOException, InterruptedException, ExecutionException {
		UpdateRequest updateRequest = new UpdateRequest();
		updateRequest.index(indexname);// 设置要修改哪个索引
		updateRequest.type(type);// 设置要修改哪个映射
		updateRequest.id(id);// 设置修改的id为哪一个

		// 构造修改的文档
		XContentBuilder xContentBuilder = XContentFactory.jsonBuilder().startObject();
		for (int i = 0; i < list.size(); i++) {
			String[] tempMap = list.get(i);
			// Each array holds a field name and then a value; only the first two elements are
			// read, and a shorter array throws.
			xContentBuilder.field(tempMap[0], tempMap[1]);
		}
		updateRequest.doc(xContentBuilder.endObject()).refresh(true);// 设置修改之后立马显示在搜索结果当中
		// get blocks and throws ExecutionException when the update fails, for example when no
		// document has that id.
		this.client.update(updateRequest).get();// 调用获取句柄来进行操作
	}

	public void deleteByIndex(String indexname, String type, String id) {

		// Blocks until the delete request returns.
		this.client.prepareDelete(indexname, type, id).execute().actionGet();

	}

	public IndexResponse createIndexResponse(String indexname, String type, String jsondata) {

		// No id is given, so Elasticsearch generates one; this request skips the bulk builder and
		// runs at once.
		IndexResponse response = this.client.prepareIndex(indexname, type).setSource(jsondata).execute().actionGet();
		return response;
	}

	public List<Map<String, Object>> searcher(List<String> tagList, SearchRequestBuilder searchbuilder) {
		List<Map<String, Object>> list = new ArrayList<>();
		SearchResponse searchResponse = searchbuilder.execute().actionGet();
		SearchHits hits = searchResponse.getHits();
		// The total counts every match, which can exceed the hits returned in this page.
		logger.info("查询到记录数=" + hits.getTotalHits());
		SearchHit[] searchHists = hits.getHits();
		if (searchHists.length > 0) {
			for (SearchHit hit : searchHists) {
				Map<String, Object> map = new HashMap<>();
				for (int i = 0; i < tagList.size(); i++) {
					String key = tagList.get(i);
					// Only fields named in tagList are copied, and a field missing from the source
					// maps to null.
					Object obj = hit.getSource().get(key);
					map.put(key, obj);
				}
				list.add(map);
			}
		}
		return list;
	}

}
