/*
 * Builds a standalone or cluster Lettuce client from the command line and attaches a new trace to
 * the main thread. With the trace attached, it runs four string commands through the sync, async
 * and reactive interfaces of one connection. The trace is then detached and ended, and printing
 * waits until every step has been popped, so that timings and errors filled in by late callbacks
 * appear. Any exception is caught and printed, and the run still reports what the trace collected.
 */
package example;

import io.lettuce.core.AbstractRedisClient;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisStringAsyncCommands;
import io.lettuce.core.api.reactive.RedisStringReactiveCommands;
import io.lettuce.core.api.sync.RedisStringCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import reactor.core.scheduler.Schedulers;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.SqlStepX;

/**
 * The host's part: runs SET, GET (async), GET (reactive, on another thread) and INCR inside one trace, then prints
 * the trace. Run it with the stand-in agent weaving the plug-in in: -javaagent:valvadex-agent.jar=lettuce-7.0.jar
 */
public class Main {

	public static void main(String[] args) throws Exception {
		// Cluster mode needs exactly four arguments with "cluster" first. Four arguments with any
		// other first word fall through to the usage check, which then expects three.
		boolean cluster = args.length == 4 && args[0].equals("cluster");
		if (args.length != (cluster ? 4 : 3)) {
			System.err.println("usage: [cluster] <redis-uri> <key> <value>");
			System.exit(2);
		}
		String uri = args[args.length - 3], key = args[args.length - 2], value = args[args.length - 1];
		AbstractRedisClient client = cluster ? RedisClusterClient.create(uri) : RedisClient.create(uri);
		TraceContext ctx = TraceContextManager.start();
		try {
			// These are typed by the shared command interfaces, so the same calls below serve both
			// connection kinds.
			RedisStringCommands<String, String> sync;
			RedisStringAsyncCommands<String, String> async;
			RedisStringReactiveCommands<String, String> reactive;
			if (cluster) {
				StatefulRedisClusterConnection<String, String> conn = ((RedisClusterClient) client).connect();
				sync = conn.sync();
				async = conn.async();
				reactive = conn.reactive();
			} else {
				StatefulRedisConnection<String, String> conn = ((RedisClient) client).connect();
				sync = conn.sync();
				async = conn.async();
				reactive = conn.reactive();
			}
			sync.set(key, value);
			// The get is bounded to five seconds; a timeout lands in the catch below like any
			// other failure.
			async.get(key).get(5, TimeUnit.SECONDS);
			// subscribeOn moves the subscription to a Reactor parallel thread, which has no trace
			// attached.
			reactive.get(key).subscribeOn(Schedulers.parallel()).block(Duration.ofSeconds(5));
			sync.incr(key);
		} catch (Exception e) {
			System.out.println("failed: " + e);
			if (e instanceof RedisConnectionException) {
				// A connection error reaches the trace through a callback after connect has
				// thrown, so this waits for it before printing.
				waitFor(() -> !ctx.methodErrors.isEmpty());
			}
		} finally {
			// detach pops only this thread's attachment, and end marks the trace closed and
			// unregisters it.
			TraceContextManager.detach();
			TraceContextManager.end(ctx);
		}
		waitPopped(ctx);
		// toArray takes a snapshot of the synchronized list instead of iterating it without its
		// lock.
		for (SqlStepX s : ctx.profile.steps.toArray(new SqlStepX[0])) {
			System.out.println(DataTextAgent.SQL.get(s.hash) + "\t" + DataTextAgent.DBC.get(s.dbc) + "\t" + s.elapsed + " ms"
					+ (s.p2 == null ? "" : "\targs: " + new String(s.p2, StandardCharsets.UTF_8)) + (s.error == 0 ? "" : "\terror: " + s.error));
		}
		ctx.sqlErrors.forEach(t -> System.out.println("sql error: " + t));
		ctx.methodErrors.forEach(t -> System.out.println("method error: " + t));
		System.out.println("sql_count=" + ctx.sql_count + " sql_time=" + ctx.sql_time + " ms");
		client.shutdown();
	}

	/** Steps are completed, and errors handed on, in Lettuce's callbacks, which may run just after a call has returned. */
	public static void waitPopped(TraceContext ctx) throws InterruptedException {
		waitFor(() -> ctx.profile.open.isEmpty());
	}

	/**
	 * Polls every 20 ms up to 250 times, about five seconds, and returns silently if the condition
	 * never holds.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
	}
}
