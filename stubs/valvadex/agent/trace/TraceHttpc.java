// Stand-in for the valvadex agent: outgoing-call tracing.
package valvadex.agent.trace;

import valvadex.util.KeyGen;

public class TraceHttpc {
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked)
			return;
		ctx.mtid_build_checked = true;
		if (ctx.mtid == 0)
			ctx.mtid = KeyGen.next();
	}
}
