/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * A notification (title, text, logo, ring/vibrate/clearable) with a transmission payload, for one app.
 */
package com.gexin.rp.sdk.template;

public class NotificationTemplate {
	private String appId;
	private String appkey;
	private String title;
	private String text;
	private String logo;
	private String logoUrl;
	private boolean isRing;
	private boolean isVibrate;
	private boolean isClearable;
	private int transmissionType;
	private String transmissionContent;

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public void setAppkey(String appkey) { this.appkey = appkey; }
	public void setTitle(String title) { this.title = title; }
	public void setText(String text) { this.text = text; }
	public void setLogo(String logo) { this.logo = logo; }
	public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
	public void setIsRing(boolean isRing) { this.isRing = isRing; }
	public void setIsVibrate(boolean isVibrate) { this.isVibrate = isVibrate; }
	public void setIsClearable(boolean isClearable) { this.isClearable = isClearable; }
	public void setTransmissionType(int transmissionType) { this.transmissionType = transmissionType; }
	public void setTransmissionContent(String transmissionContent) { this.transmissionContent = transmissionContent; }
}
