/*
 * Runs Lettuce commands against a local redis-server inside traces and checks the popped steps.
 * Each step is checked for its command text, connection text, captured arguments and errors. The
 * trace helper attaches a trace and runs a body. It then detaches and ends the trace and waits for
 * open steps to drain before the assertions read it. Argument capture is driven by trace_ system
 * properties that settings applies through ConfObserver. resetSettings clears those properties
 * after each test, so the tests do not depend on their order.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisConnectionException;
import io.lettuce.core.RedisURI;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.codec.ByteArrayCodec;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import reactor.core.scheduler.Schedulers;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.step.SqlStepX;

/** Standalone jobs, through Lettuce with the plug-in woven in by the stand-in agent. */
class StandaloneTest {
	static RedisServer server;
	static RedisClient client;
	/**
	 * A shared sync connection, opened once for the tests that do not need their own.
	 */
	static RedisCommands<String, String> redis;

	@BeforeAll
	static void start() throws Exception {
		server = new RedisServer();
		client = RedisClient.create("redis://127.0.0.1:" + server.port);
		redis = client.connect().sync();
	}

	@AfterAll
	static void stop() throws Exception {
		client.shutdown();
		server.close();
	}

	/**
	 * Unlike Runnable, a Body may throw checked exceptions, so test lambdas can call future get
	 * and the like.
	 */
	interface Body {
		void run() throws Exception;
	}

	@AfterEach
	void resetSettings() {
		// These five keys cover every setting the tests change; clearing them and rerunning the
		// observers restores the defaults.
		for (String key : Arrays.asList("sql_param_enabled", "redis_lettuce_args_enabled", "redis_lettuce_args_count", "redis_lettuce_args_max_count", "redis_lettuce_args_length")) {
			System.clearProperty("trace_" + key);
		}
		ConfObserver.run();
	}

	/** Sets trace_ settings, given as name and value, and has the agent's observers read them. */
	static void settings(String... nameValues) {
		// Takes name and value in pairs; an odd count fails on the missing value.
		for (int i = 0; i < nameValues.length; i += 2) {
			System.setProperty("trace_" + nameValues[i], nameValues[i + 1]);
		}
		// Rerunning the observers makes loaders such as ConfTrace.load read the new properties.
		ConfObserver.run();
	}

	/** Runs the body with a new trace attached, closes the trace, and waits until its steps are popped. */
	static TraceContext trace(Body body) throws Exception {
		// Same order as Main: start attaches the trace, and detach comes before end in finally, so
		// a failing body still closes the trace.
		TraceContext ctx = TraceContextManager.start();
		try {
			body.run();
		} finally {
			TraceContextManager.detach();
			TraceContextManager.end(ctx);
		}
		Main.waitPopped(ctx);
		return ctx;
	}

	static List<String> commands(TraceContext ctx) {
		// The command text is looked up by each step's hash, in push order; an unregistered hash
		// gives null.
		return ctx.profile.steps.stream().map(s -> DataTextAgent.SQL.get(s.hash)).collect(Collectors.toList());
	}

	static List<String> dbs(TraceContext ctx) {
		return ctx.profile.steps.stream().map(s -> DataTextAgent.DBC.get(s.dbc)).collect(Collectors.toList());
	}

	/** The arguments captured for the one step of the body. */
	static String arguments(Body body) throws Exception {
		List<SqlStepX> steps = trace(body).profile.steps;
		// Fails unless the body produced exactly one step.
		assertEquals(1, steps.size());
		// A step without captured arguments gives null rather than text.
		return steps.get(0).p2 == null ? null : new String(steps.get(0).p2, StandardCharsets.UTF_8);
	}

	@Test
	void syncCommandsBecomePoppedSteps() throws Exception {
		TraceContext ctx = trace(() -> {
			RedisCommands<String, String> redis = client.connect().sync();
			redis.set("greeting", "hello");
			assertEquals("hello", redis.get("greeting"));
		});
		assertEquals(Arrays.asList("SET", "GET"), commands(ctx));
		String db = "redis://127.0.0.1:" + server.port + "/0";
		assertEquals(Collections.nCopies(2, db), dbs(ctx));
		assertTrue(ctx.profile.open.isEmpty());
		assertEquals(2, ctx.sql_count);
	}

	@Test
	void argumentsAreCapturedOnlyWhenEnabled() throws Exception {
		// By default no arguments are captured.
		assertNull(arguments(() -> redis.set("k", "v")));
		// Both switches must be on before arguments are captured.
		settings("sql_param_enabled", "true", "redis_lettuce_args_enabled", "true");
		assertEquals("k,v", arguments(() -> redis.set("k", "v")));
		RedisCommands<byte[], byte[]> bytes = client.connect(ByteArrayCodec.INSTANCE).sync();
		// The key stays readable while the binary value is shown as a marker: these leading bytes
		// give [Serialized], other non-text bytes give [Binary].
		assertEquals("b,[Serialized]", arguments(() -> bytes.set("b".getBytes(), new byte[] {(byte) 0xac, (byte) 0xed, 0, 5})));
		assertEquals("b,[Binary]", arguments(() -> bytes.set("b".getBytes(), new byte[] {1, 2, (byte) 0xff})));
	}

	@Test
	void argumentSettingsAreReadAgainByTheObservers() throws Exception {
		settings("sql_param_enabled", "true", "redis_lettuce_args_enabled", "true", "redis_lettuce_args_length", "3");
		// A length of 3 cuts "list" to "lis", and only five of the six arguments appear even
		// though no count is set.
		assertEquals("lis,a,b,c,d", arguments(() -> redis.rpush("list", "a", "b", "c", "d", "e")));
		assertEquals("k,abc", arguments(() -> redis.set("k", "abcdef")));
		settings("redis_lettuce_args_count", "0");
		// A count of 0 still keeps the truncated key.
		assertEquals("lis", arguments(() -> redis.rpush("list", "a")));
		settings("redis_lettuce_args_count", "50", "redis_lettuce_args_max_count", "2");
		// max_count 2 caps the count of 50, so only "lis" and "a" remain.
		assertEquals("lis,a", arguments(() -> redis.rpush("list", "a", "b")));
		settings("redis_lettuce_args_enabled", "false");
		// Turning the Lettuce switch off gives null even though sql_param_enabled stays true.
		assertNull(arguments(() -> redis.rpush("list", "a")));
	}

	@Test
	void failedCommandKeepsItsError() throws Exception {
		// A non-numeric value makes the INCR below fail on the server.
		redis.set("text", "abc");
		TraceContext ctx = trace(() -> assertThrows(RedisCommandExecutionException.class, () -> redis.incr("text")));
		assertNotEquals(0, ctx.profile.steps.get(0).error);
		assertEquals(1, ctx.sqlErrors.size());
		// The same Throwable object, compared by identity, must reach both the trace and
		// StatError.
		assertTrue(StatError.getInstance().errors.stream().anyMatch(e -> e.exception == ctx.sqlErrors.get(0)));
		assertTrue(ctx.profile.open.isEmpty());
	}

	@Test
	void failedConnectionReachesTheTrace() throws Exception {
		// A freshly probed free port, with nothing listening on it.
		RedisURI nothing = RedisURI.create("redis://127.0.0.1:" + RedisServer.freePort());
		TraceContext ctx = trace(() -> assertThrows(RedisConnectionException.class, () -> client.connect(nothing)));
		// The method error arrives through a callback after connect has thrown, so this waits up
		// to about five seconds.
		Main.waitFor(() -> !ctx.methodErrors.isEmpty());
		assertFalse(ctx.methodErrors.isEmpty());
		assertTrue(ctx.profile.steps.isEmpty());
	}

	@Test
	void reactiveCommandsOnOtherThreadsLandInTheTrace() throws Exception {
		// Two separate connections, one for each reactive call.
		StatefulRedisConnection<String, String> forMono = client.connect(), forFlux = client.connect();
		TraceContext ctx = trace(() -> {
			// The subscription runs on a Reactor parallel thread, which has no trace attached, yet
			// the expected steps show that both commands join the test thread's trace.
			forMono.reactive().get("k").subscribeOn(Schedulers.parallel()).block();
			forFlux.reactive().keys("k*").subscribeOn(Schedulers.parallel()).collectList().block();
		});
		assertEquals(Arrays.asList("GET", "KEYS"), commands(ctx));
		assertTrue(ctx.profile.open.isEmpty());
	}

	@Test
	void untracedThreadFallsBackToTheConnectionsOpenTrace() throws Exception {
		StatefulRedisConnection<String, String> conn = client.connect();
		TraceContext ctx = TraceContextManager.start();
		// A command run while the trace is attached ties the connection to that trace.
		conn.sync().set("k", "v");
		TraceContextManager.detach();
		// After detach, this pool thread has no trace of its own, yet its GET joins the still-open
		// trace.
		CompletableFuture.runAsync(() -> conn.sync().get("k")).get();
		TraceContextManager.end(ctx);
		// This GET runs after end, so it must not join: the expected list holds a single GET.
		CompletableFuture.runAsync(() -> conn.sync().get("k")).get();
		Main.waitPopped(ctx);
		assertEquals(Arrays.asList("SET", "GET"), commands(ctx));
		// wCtx, read by reflection, must be null after a command has run with the connection's
		// trace closed.
		assertNull(conn.getClass().getField("wCtx").get(conn));
	}
}
