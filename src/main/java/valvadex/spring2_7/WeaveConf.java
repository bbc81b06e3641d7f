/*
 * Two RestTemplate tracing switches, each read once at class load from Configure with false as the
 * default; they are non-final statics, so callers may reassign them at runtime.
 */
package valvadex.spring2_7;

import valvadex.agent.Configure;

public class WeaveConf {
	public static boolean trace_resttemplate_interceptor_enabled = Configure.getInstance()
			.getBoolean("trace_resttemplate_interceptor_enabled", false);
	public static boolean trace_resttemplate_query_string_enabled = Configure.getInstance()
			.getBoolean("trace_resttemplate_query_string_enabled", false);
}
