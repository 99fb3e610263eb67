// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.trace;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The traces attached to each thread, as a stack, and the open traces by txid. */
public class TraceContextManager {
	private static final ThreadLocal<ArrayDeque<TraceContext>> local = ThreadLocal.withInitial(ArrayDeque::new);
	private static final Map<Long, TraceContext> open = new ConcurrentHashMap<>();

	/** The host begins a trace: it is registered and attached to this thread. */
	public static TraceContext start() {
		TraceContext ctx = new TraceContext();
		open.put(ctx.txid, ctx);
		attach(ctx);
		return ctx;
	}

	/** The host ends a trace. */
	public static void end(TraceContext ctx) {
		ctx.closed = true;
		open.remove(ctx.txid);
	}

	public static void attach(TraceContext ctx) {
		local.get().push(ctx);
	}

	public static void detach() {
		local.get().poll();
	}

	public static TraceContext getLocalContext() {
		return local.get().peek();
	}

	public static TraceContext getContext(long txid) {
		return open.get(txid);
	}
}
