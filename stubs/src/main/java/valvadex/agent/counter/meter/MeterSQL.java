// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.counter.meter;

/** Totals of SQL calls: count, time, errors. */
public class MeterSQL {
	private static final MeterSQL instance = new MeterSQL();
	public long count, time, errors;

	public static MeterSQL getInstance() {
		return instance;
	}

	public synchronized void add(int dbc, int elapsed, boolean error) {
		count++;
		time += elapsed;
		errors += error ? 1 : 0;
	}
}
