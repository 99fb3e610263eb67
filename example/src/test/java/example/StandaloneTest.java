package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.RedisClient;
import io.lettuce.core.api.sync.RedisCommands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Standalone jobs, through Lettuce with the plug-in woven in by the stand-in agent. */
class StandaloneTest {
	static RedisServer server;
	static RedisClient client;

	@BeforeAll
	static void start() throws Exception {
		server = new RedisServer();
		client = RedisClient.create("redis://127.0.0.1:" + server.port);
	}

	@AfterAll
	static void stop() throws Exception {
		client.shutdown();
		server.close();
	}

	interface Body {
		void run() throws Exception;
	}

	/** Runs the body with a new trace attached, and waits until its steps are popped. */
	static TraceContext trace(Body body) throws Exception {
		TraceContext ctx = TraceContextManager.start();
		try {
			body.run();
		} finally {
			TraceContextManager.detach();
		}
		Main.waitPopped(ctx);
		return ctx;
	}

	static List<String> commands(TraceContext ctx) {
		return ctx.profile.steps.stream().map(s -> DataTextAgent.SQL.get(s.hash)).collect(Collectors.toList());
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
		assertEquals(Collections.nCopies(2, db), ctx.profile.steps.stream().map(s -> DataTextAgent.DBC.get(s.dbc)).collect(Collectors.toList()));
		assertTrue(ctx.profile.open.isEmpty());
		assertEquals(2, ctx.sql_count);
	}
}
