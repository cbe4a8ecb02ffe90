/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * A CARRAY buffer: raw bytes; the first sendSize bytes of carray are what a call sends.
 */
package weblogic.wtc.jatmi;

public class TypedCArray implements TypedBuffer {

	public byte[] carray;

	private int sendSize;

	public void setSendSize(int sendSize) {
		this.sendSize = sendSize;
	}
}
