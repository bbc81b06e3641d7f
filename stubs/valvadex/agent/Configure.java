// Stand-in for the valvadex agent: settings read from System properties.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = System.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}
}
