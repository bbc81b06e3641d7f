// Stand-in for the valvadex agent: multi-trace settings.
package valvadex.agent.conf;

public class ConfMTrace {
	public static boolean mtrace_enabled = true;
	public static boolean stat_mtrace_enabled = true;
	public static boolean mtid_mtrace_enabled = true;
	public static boolean mtrace_traceparent_enabled = true;
	public static boolean mtrace_alltx_enabled = false;
	/** percent of transactions that get an mtid */
	public static int mtrace_rate = 100;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-mtid";
	public static String _trace_mtrace_traceparent_key = "traceparent";
	public static boolean _custom_trace_header_enabled = false;
	public static String custom_trace_header_key = "x-request-id";
}
