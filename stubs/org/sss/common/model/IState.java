/*
 * Stand-in for the host platform's org.sss.common.model.IState (an internal library no registry serves):
 * only what server/manager/ServerManagerUtil.service and TaskManagerUtil.task use. The host hands an IState to
 * a service or task it starts; the service/task registers the callback the host calls to stop it.
 */
package org.sss.common.model;

public interface IState {

	void setStopCallback(IStopCallback callback);

	interface IStopCallback {
		void stop();
	}
}
