/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A Tuxedo typed buffer; buffers are Serializable because the stand-in domain marshals them for a call.
 */
package weblogic.wtc.jatmi;

import java.io.Serializable;

public interface TypedBuffer extends Serializable {

	/** Buffer type name: "FML32", "STRING", "CARRAY". */
	String getType();
}
