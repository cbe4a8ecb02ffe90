/*
 * Stand-in for the Oracle WebLogic Tuxedo Connector (jatmi, shipped inside WebLogic Server), which no registry
 * serves: only what core/service/instance/impl/TuxedoClientConnection, FML32Filter, TypedStringFilter and
 * TypedCArrayFilter use.
 * The answer of a tpcall: the buffer the service returned.
 */
package weblogic.wtc.jatmi;

public class Reply {

	private final TypedBuffer replyBuffer;

	public Reply(TypedBuffer replyBuffer) {
		this.replyBuffer = replyBuffer;
	}

	public TypedBuffer getReplyBuffer() {
		return replyBuffer;
	}
}
