/*
 * Starts a redis-server in cluster mode, gives its only node every hash slot, and waits for the
 * cluster state to turn ok before building the cluster client. The tests reuse the trace, commands
 * and dbs helpers of StandaloneTest. They check that routed commands record the node's URI with
 * its flags. They also check that a direct node connection yields steps only once CLUSTER NODES
 * has run on it.
 */
package example;

import static example.StandaloneTest.commands;
import static example.StandaloneTest.dbs;
import static example.StandaloneTest.trace;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.lettuce.core.Range;
import io.lettuce.core.RedisClient;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.cluster.RedisClusterClient;
import io.lettuce.core.cluster.api.StatefulRedisClusterConnection;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.trace.TraceContext;

/** Cluster jobs, on a one-node cluster that holds every slot. */
class ClusterTest {
	static RedisServer server;
	static RedisClusterClient cluster;

	@BeforeAll
	static void start() throws Exception {
		server = new RedisServer("--cluster-enabled", "yes", "--cluster-config-file", "nodes.conf", "--cluster-announce-ip", "127.0.0.1");
		RedisClient admin = RedisClient.create("redis://127.0.0.1:" + server.port);
		RedisCommands<String, String> node = admin.connect().sync();
		// Slots 0 to 16383 are all 16384 hash slots, so every key, such as "k", is served by this
		// node.
		node.clusterAddSlotsRange(Range.create(0, 16383));
		// Polls up to 100 times, 50 ms apart, without failing if cluster_state:ok never appears.
		for (int i = 0; i < 100 && !node.clusterInfo().contains("cluster_state:ok"); i++) {
			Thread.sleep(50);
		}
		admin.shutdown();
		cluster = RedisClusterClient.create("redis://127.0.0.1:" + server.port);
	}

	@AfterAll
	static void stop() throws Exception {
		cluster.shutdown();
		server.close();
	}

	@Test
	void clusterCommandsCarryTheNodeAndItsFlags() throws Exception {
		StatefulRedisClusterConnection<String, String> conn = cluster.connect();
		TraceContext ctx = trace(() -> {
			conn.sync().set("k", "v");
			conn.async().get("k").get();
			conn.reactive().get("k").block();
		});
		assertEquals(Arrays.asList("SET", "GET", "GET"), commands(ctx));
		// Each of the three steps carries the node URI with database 0 and the node's flags in
		// parentheses.
		assertEquals(Collections.nCopies(3, "redis://127.0.0.1:" + server.port + "/0 (MYSELF,MASTER)"), dbs(ctx));
		assertTrue(ctx.profile.open.isEmpty());
	}

	@Test
	void nodeConnectionIsProfiledOnceClusterNodesHasRun() throws Exception {
		// A connection straight to the node, taken from the cluster connection.
		StatefulRedisConnection<String, String> node = cluster.connect().getConnection("127.0.0.1", server.port);
		// Before CLUSTER NODES has run, a command on this connection produces no step at all.
		assertTrue(trace(() -> node.sync().get("k")).profile.steps.isEmpty());
		node.sync().clusterNodes();
		// weaveRedisURI is not part of the compiled connection type, so it is read by reflection;
		// the loop waits up to 100 times 20 ms for it to be set.
		for (int i = 0; i < 100 && node.getClass().getField("weaveRedisURI").get(node) == null; i++) {
			Thread.sleep(20);
		}
		// Once the URI is known, the step's connection text is the plain URI, without flags.
		assertEquals(Collections.singletonList("redis://127.0.0.1:" + server.port + "/0"), dbs(trace(() -> node.sync().get("k"))));
	}
}
