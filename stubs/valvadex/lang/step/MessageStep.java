// Stand-in for the valvadex agent: a message step on a trace's profile.
package valvadex.lang.step;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;
}
