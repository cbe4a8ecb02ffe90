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
	public String getAppkey() { return appkey; }
	public void setAppkey(String appkey) { this.appkey = appkey; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
	public String getLogo() { return logo; }
	public void setLogo(String logo) { this.logo = logo; }
	public String getLogoUrl() { return logoUrl; }
	public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
	public boolean isRing() { return isRing; }
	public void setIsRing(boolean isRing) { this.isRing = isRing; }
	public boolean isVibrate() { return isVibrate; }
	public void setIsVibrate(boolean isVibrate) { this.isVibrate = isVibrate; }
	public boolean isClearable() { return isClearable; }
	public void setIsClearable(boolean isClearable) { this.isClearable = isClearable; }
	public int getTransmissionType() { return transmissionType; }
	public void setTransmissionType(int transmissionType) { this.transmissionType = transmissionType; }
	public String getTransmissionContent() { return transmissionContent; }
	public void setTransmissionContent(String transmissionContent) { this.transmissionContent = transmissionContent; }

	@Override
	public String toString() {
		return "NotificationTemplate[appId=" + appId + ", title=" + title + ", text=" + text + ", logo=" + logo
				+ ", logoUrl=" + logoUrl + ", ring=" + isRing + ", vibrate=" + isVibrate + ", clearable=" + isClearable
				+ ", transmissionType=" + transmissionType + ", transmissionContent=" + transmissionContent + "]";
	}
}
