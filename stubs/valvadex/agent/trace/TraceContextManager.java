// Stand-in for the valvadex agent: binds a trace to the current thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext start(String service_name) {
		TraceContext ctx = new TraceContext(service_name);
		local.set(ctx);
		return ctx;
	}

	public static void end() {
		local.remove();
	}
}
