/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * A message for every client of the listed apps, optionally only on the listed phone types.
 */
package com.gexin.rp.sdk.base.impl;

import java.util.ArrayList;
import java.util.List;

public class AppMessage extends Message {
	private List<String> appIdList = new ArrayList<String>();
	private List<String> phoneTypeList = new ArrayList<String>();

	public List<String> getAppIdList() { return appIdList; }
	public void setAppIdList(List<String> appIdList) { this.appIdList = appIdList; }
	public void setPhoneTypeList(List<String> phoneTypeList) { this.phoneTypeList = phoneTypeList; }
}
