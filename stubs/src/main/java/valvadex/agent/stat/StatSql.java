// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Per SQL hash: count, total time, errors. */
public class StatSql {
	private static final StatSql instance = new StatSql();
	public final Map<Integer, long[]> stats = new ConcurrentHashMap<>();

	public static StatSql getInstance() {
		return instance;
	}

	public void addSqlTime(int service, long txid, int dbc, int sqlHash, int elapsed, boolean error) {
		long[] s = stats.computeIfAbsent(sqlHash, k -> new long[3]);
		synchronized (s) {
			s[0]++;
			s[1] += elapsed;
			s[2] += error ? 1 : 0;
		}
	}
}
