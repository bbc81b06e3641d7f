// Stand-in for the valvadex agent: a mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
