// Stand-in for the valvadex agent: what an outgoing HTTP call is.
package valvadex.agent.api.trace;

public class HttpCallSpec {
	public String driver;
	public String url;
	public String host;
	public int port;
	public String parameter;
	public long stepId;
}
