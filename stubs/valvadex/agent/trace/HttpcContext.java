// Stand-in for the valvadex agent: one outgoing HTTP call on a trace.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext ctx;
	public HttpCallSpec spec;
	public int start_time;
	public int elapsed;
	public int status;
	public String reason;
	public Throwable thr;
}
