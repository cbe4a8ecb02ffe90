/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * An FML error, with its FML error number (Ferror32).
 */
package weblogic.wtc.jatmi;

public class Ferror extends Exception {
	private static final long serialVersionUID = 1L;

	public static final int FNOTPRES = 4;

	public Ferror(int ferror, String message) {
		super(message + " (Ferror " + ferror + ")");
	}
}
