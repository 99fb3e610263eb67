/*
 * Tags the connection a future produces with a cluster node by chaining a whenComplete callback
 * that sets weaveClusterNode on a StatefulRedisConnectionImpl. The write and read wrappers have
 * the same body and differ only in which lookup calls them. A null future or node returns the
 * input as is, and callback errors are logged rather than passed on.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.StatefulRedisConnectionImpl;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import valvadex.lettuce7_0.WeaveConf;

public class WeaveRedisCluster<K, V> {
	
	public CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnectionWrapper(CompletableFuture<StatefulRedisConnection<K, V>> conn, int slot, RedisClusterNode clusterNode) {
		// No callback is attached here, so the caller receives the exact future it passed in.
		if (conn == null || clusterNode == null) {
			return conn;
		}
		
		// whenComplete returns a new future that completes only after this callback runs; if the
		// callback threw on a successful result, that future would fail, which the try block below
		// prevents.
		return conn.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable throwable) {
				try {
					// On a failed lookup the connection is null and this test is false, so nothing
					// is set; other connection types are skipped as well.
					if (connection instanceof StatefulRedisConnectionImpl) {
						((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = clusterNode;
					}
				} catch (Throwable t) {
					WeaveConf.logLettuceException(t);
				}
			}
		});
	}
	
	/**
	 * Same contract as getWriteConnectionWrapper, used for read connections.
	 */
	public CompletableFuture<StatefulRedisConnection<K, V>> getReadConnectionWrapper(CompletableFuture<StatefulRedisConnection<K, V>> conn, int slot, RedisClusterNode clusterNode) {
		if (conn == null || clusterNode == null) {
			return conn;
		}
		
		return conn.whenComplete(new BiConsumer<StatefulRedisConnection<K, V>, Throwable>() {
			@Override
			public void accept(StatefulRedisConnection<K, V> connection, Throwable throwable) {
				try {
					if (connection instanceof StatefulRedisConnectionImpl) {
						((StatefulRedisConnectionImpl<K, V>) connection).weaveClusterNode = clusterNode;
					}
				} catch (Throwable t) {
					WeaveConf.logLettuceException(t);
				}
			}
		});
	}
}
