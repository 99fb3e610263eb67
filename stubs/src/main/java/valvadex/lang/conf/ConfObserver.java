// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
	private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	/** What the host does when its settings change. */
	public static void run() {
		observers.values().forEach(Runnable::run);
	}
}
