/*
 * Stand-in for WebLogic's JNDI initial context factory (weblogic.jar), which no registry serves.
 * core/service/instance/impl/TuxedoClientConnection gets its Tuxedo connection factory with
 * new InitialContext().lookup("tuxedo.services.TuxedoConnection"), as in a WebLogic server where WTC binds it.
 * Without WebLogic, name this class as the initial context factory (system property or a jndi.properties on the
 * classpath: java.naming.factory.initial=weblogic.jndi.WLInitialContextFactory); its context is a read-only
 * in-memory one (ActiveMQ's ReadOnlyContext) that holds the stand-in weblogic.wtc.gwt.TuxedoConnectionFactory
 * under that name. The environment (e.g. java.naming.provider.url) is kept but not used.
 */
package weblogic.jndi;

import java.util.Collections;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.jndi.ReadOnlyContext;

import weblogic.wtc.gwt.TuxedoConnectionFactory;

public class WLInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new ReadOnlyContext(environment, Collections.<String, Object>singletonMap(
				"tuxedo.services.TuxedoConnection", new TuxedoConnectionFactory()));
	}
}
