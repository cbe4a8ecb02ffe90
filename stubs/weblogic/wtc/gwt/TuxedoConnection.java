/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (WTC, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection uses.
 * A connection to the stand-in Tuxedo domain. The domain answers every tpcall with the request buffer it
 * was sent: the buffer is marshalled (serialized) as for the wire and the unmarshalled copy is the reply
 * buffer. A call on a terminated connection fails with TPEPROTO, a call without a service name with TPEINVAL.
 */
package weblogic.wtc.gwt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TypedBuffer;

public class TuxedoConnection {

	private volatile boolean terminated = false;

	TuxedoConnection() {
	}

	public Reply tpcall(String svc, TypedBuffer data, int flags) throws TPException, TPReplyException {
		if (terminated) {
			throw new TPException(TPException.TPEPROTO, "tpcall on a terminated TuxedoConnection");
		}
		if (svc == null || svc.trim().length() == 0) {
			throw new TPException(TPException.TPEINVAL, "tpcall without a service name");
		}
		return new Reply(data == null ? null : transfer(data));
	}

	public void tpterm() {
		terminated = true;
	}

	public boolean isTerminated() {
		return terminated;
	}

	private static TypedBuffer transfer(TypedBuffer data) throws TPException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(data);
			out.close();
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
			return (TypedBuffer) in.readObject();
		} catch (IOException e) {
			throw new TPException(TPException.TPESYSTEM, "cannot marshal " + data.getType() + " buffer", e);
		} catch (ClassNotFoundException e) {
			throw new TPException(TPException.TPESYSTEM, "cannot unmarshal " + data.getType() + " buffer", e);
		}
	}
}
