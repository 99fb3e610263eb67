// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.lang.step.SqlStepX;

/** One trace: its steps, counters and the errors handed to it. */
public class TraceContext {
	private static final AtomicLong txids = new AtomicLong(System.currentTimeMillis());

	public final long txid = txids.incrementAndGet();
	public volatile boolean closed;
	public Thread thread = Thread.currentThread();
	public long threadId = thread.getId();
	public int service_hash;
	public int sql_count;
	public int sql_time;
	public final Profile profile = new Profile();
	public final List<Throwable> methodErrors = Collections.synchronizedList(new ArrayList<>());
	public final List<Throwable> sqlErrors = Collections.synchronizedList(new ArrayList<>());
	private final long startTime = System.currentTimeMillis();

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void handleMethodErrorStack(Throwable t) {
		methodErrors.add(t);
	}

	public void handleSqlErrorStack(Throwable t) {
		sqlErrors.add(t);
	}

	/** Keeps every pushed step in order, and which of them are not popped yet. */
	public static class Profile {
		public final List<SqlStepX> steps = Collections.synchronizedList(new ArrayList<>());
		public final List<SqlStepX> open = Collections.synchronizedList(new ArrayList<>());

		public void push(SqlStepX step) {
			steps.add(step);
			open.add(step);
		}

		public void pop(SqlStepX step) {
			open.remove(step);
		}
	}
}
