/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A failed ATMI call, with its Tuxedo error number (tperrno).
 */
package weblogic.wtc.jatmi;

public class TPException extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int TPEINVAL = 4;

	public TPException(int tperrno, String message) {
		super(message + " (tperrno " + tperrno + ")");
	}
}
