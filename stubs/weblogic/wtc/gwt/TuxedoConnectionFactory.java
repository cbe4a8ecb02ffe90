/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (WTC, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection uses.
 * Bound in JNDI as "tuxedo.services.TuxedoConnection" by the stand-in weblogic.jndi.WLInitialContextFactory.
 * There is no Tuxedo domain here: each connection it gives out talks to the stand-in echo domain
 * (see TuxedoConnection).
 */
package weblogic.wtc.gwt;

public class TuxedoConnectionFactory {

	public TuxedoConnection getTuxedoConnection() {
		return new TuxedoConnection();
	}
}
