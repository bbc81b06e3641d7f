// Stand-in for the valvadex agent: records outgoing HTTP calls on the current trace.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null)
			return null;
		HttpcContext hctx = new HttpcContext();
		hctx.ctx = ctx;
		hctx.spec = spec;
		hctx.start_time = ctx.getElapsedTime();
		return hctx;
	}

	public static void endHttpCall(HttpcContext hctx, int status, String reason, Throwable thr) {
		if (hctx == null)
			return;
		hctx.elapsed = hctx.ctx.getElapsedTime() - hctx.start_time;
		hctx.status = status;
		hctx.reason = reason;
		hctx.thr = thr;
		hctx.ctx.profile.add(hctx);
	}
}
