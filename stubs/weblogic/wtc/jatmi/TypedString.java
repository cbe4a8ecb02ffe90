/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A STRING buffer: a character string.
 */
package weblogic.wtc.jatmi;

public class TypedString implements TypedBuffer {

	private final String value;

	public TypedString() {
		this("");
	}

	public TypedString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
