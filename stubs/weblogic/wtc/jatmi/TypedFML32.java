/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * An FML32 buffer: field occurrences by field id. Fchg sets occurrence occ (adding empty occurrences
 * up to it; a null value deletes it), Fget reads it or raises Ferror FNOTPRES.
 */
package weblogic.wtc.jatmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TypedFML32 implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	private final Map<Integer, List<Object>> fields = new TreeMap<Integer, List<Object>>();

	public TypedFML32() {
	}

	public String getType() {
		return "FML32";
	}

	public synchronized Object Fget(int fldid, int occ) throws Ferror {
		check(fldid, occ);
		List<Object> values = fields.get(fldid);
		if (values == null || occ >= values.size() || values.get(occ) == null) {
			throw new Ferror(Ferror.FNOTPRES, "field " + fldid + " occurrence " + occ + " not present");
		}
		return values.get(occ);
	}

	public synchronized void Fchg(int fldid, int occ, Object value) throws Ferror {
		check(fldid, occ);
		List<Object> values = fields.get(fldid);
		if (value == null) {
			if (values != null && occ < values.size()) {
				values.remove(occ);
				if (values.isEmpty()) {
					fields.remove(fldid);
				}
			}
			return;
		}
		if (values == null) {
			values = new ArrayList<Object>();
			fields.put(fldid, values);
		}
		while (values.size() <= occ) {
			values.add(null);
		}
		values.set(occ, value);
	}

	private static void check(int fldid, int occ) throws Ferror {
		if (fldid <= 0 || occ < 0) {
			throw new Ferror(Ferror.FBADFLD, "bad field id " + fldid + " or occurrence " + occ);
		}
	}

	@Override
	public synchronized String toString() {
		return "FML32" + fields;
	}
}
