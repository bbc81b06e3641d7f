// Stand-in for the valvadex agent: records the caller that a received trace header names.
package valvadex.agent.trace;

public class MTraceHelper {
	public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
		if (mtid == 0)
			return;
		ctx.mtid = mtid;
		ctx.mtid_build_checked = true;
		ctx.mcaller_stepId = stepId;
	}

	public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
		if (value != null && !hasCallerTx && traceparentMtid == 0)
			ctx.mcaller_custom_trace = value;
	}
}
