/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A CARRAY buffer: raw bytes; the first sendSize bytes of carray are what a call sends.
 */
package weblogic.wtc.jatmi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TypedCArray implements TypedBuffer {
	private static final long serialVersionUID = 1L;

	public transient byte[] carray;

	private transient int sendSize = -1;

	public TypedCArray() {
	}

	public String getType() {
		return "CARRAY";
	}

	public void setSendSize(int sendSize) {
		this.sendSize = sendSize;
	}

	/** Bytes a call sends: sendSize if set, else the whole array (never more than the array holds). */
	public int getSendSize() {
		int length = carray == null ? 0 : carray.length;
		return sendSize < 0 ? length : Math.min(sendSize, length);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		int size = getSendSize();
		out.writeInt(size);
		if (size > 0) {
			out.write(carray, 0, size);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException {
		sendSize = in.readInt();
		carray = new byte[sendSize];
		in.readFully(carray);
	}
}
