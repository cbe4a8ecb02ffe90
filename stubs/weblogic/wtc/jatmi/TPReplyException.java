/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A call that reached the service but failed there (TPESVCFAIL). The echo domain of the stand-in never fails a service.
 */
package weblogic.wtc.jatmi;

public class TPReplyException extends TPException {
	private static final long serialVersionUID = 1L;

	public static final int TPESVCFAIL = 11;

	public TPReplyException(String message) {
		super(TPESVCFAIL, message);
	}
}
