/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * What ListMessage and AppMessage share: the template, and whether (and how long, in ms) the service keeps
 * the message for clients that are offline.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.template.NotificationTemplate;

public class Message {
	private NotificationTemplate data;
	private boolean offline;
	private long offlineExpireTime;

	public NotificationTemplate getData() { return data; }
	public void setData(NotificationTemplate data) { this.data = data; }
	public void setOffline(boolean offline) { this.offline = offline; }
	public void setOfflineExpireTime(long offlineExpireTime) { this.offlineExpireTime = offlineExpireTime; }
}
