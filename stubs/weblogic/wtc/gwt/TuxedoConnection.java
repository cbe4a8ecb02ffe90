/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (WTC, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection uses.
 * A connection to the stand-in Tuxedo domain. The domain answers every tpcall with the request buffer it
 * was sent; a call without a service name fails with TPEINVAL.
 */
package weblogic.wtc.gwt;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;

public class TuxedoConnection {

	private boolean terminated = false;

	TuxedoConnection() {
	}

	public Reply tpcall(String svc, TypedBuffer data, int flags) throws TPException, TPReplyException {
		if (svc == null || svc.trim().isEmpty()) {
			throw new TPException(TPException.TPEINVAL, "tpcall without a service name");
		}
		// Ignores flags such as TPNOTIME, which WTC honours.
		return new Reply(data);
	}

	public void tpterm() {
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}
}
