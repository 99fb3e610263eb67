// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A hash-to-text table. */
public class DataTextAgent {
	public static final DataTextAgent SQL = new DataTextAgent(), DBC = new DataTextAgent();
	private final Map<Integer, String> texts = new ConcurrentHashMap<>();

	public void add(int hash, String text) {
		texts.put(hash, text);
	}

	public String get(int hash) {
		return texts.get(hash);
	}

	public static void dbc(int hash, String text) {
		DBC.add(hash, text);
	}
}
