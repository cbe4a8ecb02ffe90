/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses.
 * No network: the push service's side is answered here from what was sent.
 * - connect(): authenticated when appKey and masterSecret are given.
 * - getContentId(ListMessage): stores the message and returns its content id ("OSL-" + a sequence number).
 * - pushMessageToList(contentId, targets): {"result":"ok","contentId":...}.
 * - pushMessageToApp(AppMessage): {"result":"ok","taskId":"OSA-..."}.
 * Failures give another "result": sign_error (not connected), TaskIdNotExist (unknown content id),
 * TargetIsEmpty (no target), AppidError (target/app list not for the template's app).
 * The response map prints itself as JSON.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

public class IGtPush {

	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String appKey;
	private final String masterSecret;
	private boolean connected = false;
	private final Map<String, ListMessage> contents = new ConcurrentHashMap<String, ListMessage>();

	public IGtPush(String host, String appKey, String masterSecret) {
		this.appKey = appKey;
		this.masterSecret = masterSecret;
	}

	public boolean connect() throws IOException {
		connected = StringUtils.isNotBlank(appKey) && StringUtils.isNotBlank(masterSecret);
		return connected;
	}

	public String getContentId(ListMessage message) {
		String contentId = "OSL-" + SEQUENCE.incrementAndGet();
		contents.put(contentId, message);
		return contentId;
	}

	public IPushResult pushMessageToList(String contentId, List<Target> targets) {
		ListMessage message = contents.get(contentId);
		String result = !connected ? "sign_error" : message == null ? "TaskIdNotExist"
				: targets.isEmpty() ? "TargetIsEmpty" : "ok";
		if ("ok".equals(result) && targets.stream().anyMatch(t -> !t.getAppId().equals(message.getData().getAppId()))) {
			result = "AppidError";
		}
		return result(result, "contentId", contentId);
	}

	public IPushResult pushMessageToApp(AppMessage message) {
		String result = !connected ? "sign_error"
				: message.getAppIdList().contains(message.getData().getAppId()) ? "ok" : "AppidError";
		return result(result, "taskId", "OSA-" + SEQUENCE.incrementAndGet());
	}

	private static IPushResult result(String result, String idName, String id) {
		Map<String, Object> response = new LinkedHashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String toString() {
				return new Gson().toJson(this, Map.class);
			}
		};
		response.put("result", result);
		if ("ok".equals(result)) {
			response.put(idName, id);
		}
		return () -> response;
	}
}
