/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses.
 * No network: the push service's side is answered here from what was sent.
 * - connect(): host must be an http(s) URL (else IOException); authenticated when appKey and masterSecret are given.
 * - getContentId(ListMessage): stores the message and returns its content id, "OSL-MMdd_" + a digest of the
 *   message (app key, template, offline settings) and a sequence number.
 * - pushMessageToList(contentId, targets): {"result":"ok","contentId":...} and, when the system property
 *   gexin.rp.sdk.pushlist.needDetails is "true", "details": {cid: "successed_offline" when the message is kept
 *   for offline clients, else "successed_ignore"} (no client is online here).
 * - pushMessageToApp(AppMessage): {"result":"ok","taskId":"OSA-MMdd_..."}.
 * Failures give another "result": sign_error (not connected), AppKeyError (template for another app key),
 * AppidError (target/app list not for the template's app), NoMsg (no template), TaskIdNotExist (unknown
 * content id), TargetIsEmpty (no target).
 * The response map prints itself as JSON.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.Message;
import com.gexin.rp.sdk.base.impl.Target;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IGtPush {

	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final String host;
	private final String appKey;
	private final String masterSecret;
	private volatile boolean connected = false;
	private final Map<String, ListMessage> contents = new ConcurrentHashMap<String, ListMessage>();

	public IGtPush(String host, String appKey, String masterSecret) {
		this.host = host;
		this.appKey = appKey;
		this.masterSecret = masterSecret;
	}

	public boolean connect() throws IOException {
		String protocol = new URL(host).getProtocol();
		if (!"http".equals(protocol) && !"https".equals(protocol)) {
			throw new IOException("push host is not an http(s) URL: " + host);
		}
		connected = !isEmpty(appKey) && !isEmpty(masterSecret);
		return connected;
	}

	public String getContentId(ListMessage message) {
		String contentId = newId("OSL", message);
		contents.put(contentId, message);
		return contentId;
	}

	public IPushResult pushMessageToList(String contentId, List<Target> targets) {
		ListMessage message = contentId == null ? null : contents.get(contentId);
		String error = message == null ? "TaskIdNotExist" : check(message);
		if (error == null && (targets == null || targets.isEmpty())) {
			error = "TargetIsEmpty";
		}
		for (int i = 0; error == null && i < targets.size(); i++) {
			if (!message.getData().getAppId().equals(targets.get(i).getAppId())) {
				error = "AppidError";
			}
		}
		Map<String, Object> response = response(error);
		if (error == null) {
			response.put("contentId", contentId);
			if ("true".equals(System.getProperty("gexin.rp.sdk.pushlist.needDetails"))) {
				Map<String, String> details = new LinkedHashMap<String, String>();
				for (Target target : targets) {
					details.put(target.getClientId(), message.isOffline() ? "successed_offline" : "successed_ignore");
				}
				response.put("details", details);
			}
		}
		return result(response);
	}

	public IPushResult pushMessageToApp(AppMessage message) {
		String error = check(message);
		if (error == null && (message.getAppIdList() == null
				|| !message.getAppIdList().contains(message.getData().getAppId()))) {
			error = "AppidError";
		}
		Map<String, Object> response = response(error);
		if (error == null) {
			response.put("taskId", newId("OSA", message));
		}
		return result(response);
	}

	private String check(Message message) {
		if (!connected) {
			return "sign_error";
		}
		if (message.getData() == null || message.getData().getAppId() == null) {
			return "NoMsg";
		}
		if (!appKey.equals(message.getData().getAppkey())) {
			return "AppKeyError";
		}
		return null;
	}

	private String newId(String prefix, Message message) {
		String source = appKey + "|" + message.getData() + "|" + message.isOffline() + "|"
				+ message.getOfflineExpireTime() + "|" + SEQUENCE.incrementAndGet();
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(prefix).append('-')
					.append(new SimpleDateFormat("MMdd").format(new Date())).append('_');
			for (int i = 0; i < 11; i++) {
				sb.append(String.format("%02x", digest[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, Object> response(String error) {
		Map<String, Object> response = new LinkedHashMap<String, Object>() {
			private static final long serialVersionUID = 1L;

			@Override
			public String toString() {
				return new Gson().toJson(this, Map.class);
			}
		};
		response.put("result", error == null ? "ok" : error);
		return response;
	}

	private static IPushResult result(final Map<String, Object> response) {
		return new IPushResult() {
			public Map<String, Object> getResponse() {
				return response;
			}

			@Override
			public String toString() {
				return response.toString();
			}
		};
	}

	private static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
