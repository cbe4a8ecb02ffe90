/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * An FML32 buffer: field occurrences by field id and occurrence number. Fchg sets an occurrence,
 * Fget reads it or raises Ferror FNOTPRES.
 */
package weblogic.wtc.jatmi;

import java.util.HashMap;
import java.util.Map;

public class TypedFML32 implements TypedBuffer {

	private final Map<String, Object> fields = new HashMap<String, Object>();

	public Object Fget(int fldid, int occ) throws Ferror {
		Object value = fields.get(fldid + "/" + occ);
		if (value == null) {
			throw new Ferror(Ferror.FNOTPRES, "field " + fldid + " occurrence " + occ + " not present");
		}
		return value;
	}

	public void Fchg(int fldid, int occ, Object value) throws Ferror {
		fields.put(fldid + "/" + occ, value);
	}
}
