// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent;

/** Settings, read from system properties. */
public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean def) {
		String v = System.getProperty(key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public int getInt(String key, int def) {
		try {
			return Integer.parseInt(System.getProperty(key, "").trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int getInt(String key, int def, int min) {
		return Math.max(getInt(key, def), min);
	}
}
