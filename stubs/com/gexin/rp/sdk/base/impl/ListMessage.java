/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * A message for a list of clients (Targets): stored first (IGtPush.getContentId), then pushed to the list.
 */
package com.gexin.rp.sdk.base.impl;

public class ListMessage extends Message {
}
