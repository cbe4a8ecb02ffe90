/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * One client (clientId, "cid") of one app.
 */
package com.gexin.rp.sdk.base.impl;

public class Target {
	private String appId;
	private String clientId;

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setClientId(String clientId) { this.clientId = clientId; }
}
