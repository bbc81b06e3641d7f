// Stand-in for the valvadex agent: a mutable int.
package valvadex.lang.ref;

public class INT {
	public int value;
}
