// Stand-in for the valvadex agent: where a woven method calls its original; the weaver replaces each call.
package valvadex.agent.api.weaving;

public class OriginMethod {
	public static <T> T callRestClientException() {
		throw new IllegalStateException("not woven: run with -javaagent");
	}
}
