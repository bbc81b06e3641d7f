// Stand-in for the valvadex agent: a set of strings.
package valvadex.util;

import java.util.HashSet;

public class StringSet extends HashSet<String> {
	public boolean hasKey(String key) {
		return contains(key);
	}
}
