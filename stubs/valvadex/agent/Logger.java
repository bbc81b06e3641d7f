// Stand-in for the valvadex agent: the agent's log, to stderr.
package valvadex.agent;

public class Logger {
	public static void println(String id, Throwable t) {
		println(id, 0, null, t);
	}

	public static void println(String id, int interval, Throwable t) {
		println(id, interval, null, t);
	}

	public static void println(String id, String message, Throwable t) {
		println(id, 0, message, t);
	}

	public static void println(String id, int interval, String message, Throwable t) {
		System.err.println("[valvadex] " + id + (message == null ? "" : " " + message) + " " + t);
	}
}
