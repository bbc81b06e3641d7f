// Stand-in for the valvadex agent: a bounded map that creates its values, dropping the oldest.
package valvadex.util;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StringKeyLinkedMap<V> {
	private int max = Integer.MAX_VALUE;
	private final Map<String, V> map = new LinkedHashMap<String, V>() {
		protected boolean removeEldestEntry(Map.Entry<String, V> eldest) {
			return size() > max;
		}
	};

	protected abstract V create(String key);

	public StringKeyLinkedMap<V> setMax(int max) {
		this.max = max;
		return this;
	}

	public synchronized V intern(String key) {
		V v = map.get(key);
		if (v == null) {
			v = create(key);
			map.put(key, v);
		}
		return v;
	}
}
