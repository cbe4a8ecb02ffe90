/*
 * Sends a push notification through the push SDK. execute reads the app credentials, message text
 * and target client ids from properties, connects, and builds one notification template. It then
 * pushes that template either to a list of client ids ("ToList") or to every Android and iPhone
 * device of the app ("ToApp"). The JSON response is parsed with Gson and its result entry is put
 * in the context; a failed connect puts false there instead.
 */
package com.quavovik.eibs.core.service.instance.impl;

import com.quavovik.eibs.core.exception.InterfaceException;
import com.quavovik.eibs.core.service.Context;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.http.IGtPush;
import com.gexin.rp.sdk.template.NotificationTemplate;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;


public class GeTuiConnection extends AbsConnection {
	String type = "";
	String appid = "";
	String appkey = "";
	String master = "";
	String title = "";
	String content = "";
	/**
	 * Client ids for a list push, replaced in execute by the cids property value, which must be a
	 * List of strings.
	 */
	List<String> cidList = new ArrayList<String>();
	String host = "http://sdk.open.api.igexin.com/apiex.htm";
	String info = "";

	@Override
	public void execute(Context context) {
		logger.info(context, "############GeTuiConnection is Running.############");

		context.setCurrentInstance(this);
		super.execute(context);
		
		type = this.getPropertyValue("type");
		appid = this.getPropertyValue("appid");
		appkey = this.getPropertyValue("appkey");
		master = this.getPropertyValue("master");
		cidList = (List<String>) this.getPropertyValueOfObject(this.getProperty("cids"));
		title = this.getPropertyValue("title");
		content = this.getPropertyValue("content");
		info = this.getPropertyValue("info");
		// Set process-wide before the push client is created.
		System.setProperty("gexin.rp.sdk.pushlist.needDetails", "true");
		IGtPush push = new IGtPush(host, appkey, master);
		try {
			 boolean b = push.connect();
			 if(b==false){
				 logger.info(context, "建立连接失败!!!");
				 context.setObject(false);
				 return;
			 }else{
				 logger.info(context, "建立连接，开始鉴权!");
			 }
		} catch (IOException e1) {
			throw new InterfaceException("F0001","消息推送过程中发生异常.",e1);
		}
		NotificationTemplate template = null;
		IPushResult ret = null;

		template = notificationToList();
		// Any type other than ToList or ToApp sends nothing and leaves the context object
		// unchanged.
		if (type.equals("ToList")) {
			ListMessage message = new ListMessage();
			message.setData(template);
			message.setOffline(true);
			// 1000 * 3600 * 24 = 86,400,000, one day if read as milliseconds; the message is kept
			// for offline devices for that long.
			message.setOfflineExpireTime(1000 * 3600 * 24);
			List<Target> targets = new ArrayList<Target>();
			
			
			// Each client id becomes one Target under the same app id.
			for(int i = 0;i<cidList.size();i++){
				Target target1 = new Target();
				target1.setAppId(appid);
				target1.setClientId(cidList.get(i));
				targets.add(target1);
			}
			
			// The message is first registered to get a task id, and that id is then pushed to all
			// targets in one call.
			String taskId = push.getContentId(message);
			ret = push.pushMessageToList(taskId, targets);

			
			
			String response = ret.getResponse().toString();
			// The raw response is parsed as a Map, and only its result entry is passed on to the
			// context.
			Map<String, Object> map = new Gson().fromJson(response, Map.class);
			logger.info(context, "个推PushToList返回信息为:"
					+ map);
			context.setObject(map.get("result"));
		} else if (type.equals("ToApp")) {
			AppMessage message = new AppMessage();
			message.setData(template);
			message.setOffline(true);
			message.setOfflineExpireTime(1000 * 3600 * 24);
			List<String> appIdList = new ArrayList<String>();
			List<String> phoneTypeList = new ArrayList<String>();
			appIdList.add(appid);
			phoneTypeList.add("ANDROID");
			phoneTypeList.add("IPHONE");
			message.setAppIdList(appIdList);
			message.setPhoneTypeList(phoneTypeList);
			ret = push.pushMessageToApp(message);
			String response = ret.getResponse().toString();
			Map<String, Object> map = new Gson().fromJson(response, Map.class);
			logger.info(context, "个推PushToAPP返回信息为:"
					+ map);
			context.setObject(map.get("result"));
		}
		logger.info(context, "############GeTuiConnection has finished running.############");
	}

	/**
	 * Builds the template from the fields assigned in execute, so it must run after they are read;
	 * the same template serves both push types.
	 */
	public NotificationTemplate notificationToList() {
		NotificationTemplate template = new NotificationTemplate();
		template.setAppId(appid);
		template.setAppkey(appkey);
		template.setTitle(title);
		template.setText(content);
		template.setLogo("icon.png");
		template.setLogoUrl("");
		template.setIsRing(true);
		template.setIsVibrate(true);
		template.setIsClearable(true);
		template.setTransmissionType(1);
		template.setTransmissionContent(info);

		return template;
	}
}
