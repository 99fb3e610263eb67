// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Logger {
	private static final Map<String, Long> lastOk = new ConcurrentHashMap<>();

	/** True at most once every given number of seconds for one id. */
	public static boolean checkOk(String id, int seconds) {
		long now = System.currentTimeMillis();
		Long last = lastOk.get(id);
		if (last != null && now - last < seconds * 1000L) {
			return false;
		}
		lastOk.put(id, now);
		return true;
	}

	public static void println(String id, Throwable t) {
		System.err.println("[" + id + "] " + t);
		t.printStackTrace();
	}
}
