/*
 * Stand-in for the Getui (个推) push SDK (com.gexin.platform:gexin-rp-sdk-*, served only by Getui's own Nexus):
 * only what core/service/instance/impl/GeTuiConnection uses. No network (see IGtPush).
 * The push service's answer: a response map (result, taskId/contentId, details ...).
 */
package com.gexin.rp.sdk.base;

import java.util.Map;

public interface IPushResult {

	Map<String, Object> getResponse();
}
