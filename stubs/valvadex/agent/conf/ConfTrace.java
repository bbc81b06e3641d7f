// Stand-in for the valvadex agent: trace settings.
package valvadex.agent.conf;

import valvadex.util.StringSet;

public class ConfTrace {
	public static StringSet trace_http_header_ignore_keys = new StringSet();
}
