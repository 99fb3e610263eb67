/*
 * Wraps slot-based connection lookups so that each connection future, once done, tags its
 * connection with the cluster node serving that slot. Each getter first runs the woven lookup,
 * then resolves the slot's node from partitions and passes both to a new WeaveRedisCluster,
 * returning the future it gives back. When partitions is null or tracing throws, the caller gets
 * the unwrapped future from the lookup.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.cluster.models.partitions.Partitions;
import io.lettuce.core.cluster.models.partitions.RedisClusterNode;

import java.util.concurrent.CompletableFuture;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
class PooledClusterConnectionProvider<K, V> {
	
	/**
	 * Slot-to-node map read by both getters and never assigned in this code.
	 */
	private Partitions partitions;
	
    private CompletableFuture<StatefulRedisConnection<K, V>> getWriteConnection(int slot) {
		CompletableFuture<StatefulRedisConnection<K, V>> res = (CompletableFuture<StatefulRedisConnection<K, V>>) OriginMethod.call();
		try {
			// Without a partition map no node can be resolved, so the future is returned
			// untouched.
			if (partitions == null) {
				return res;
			}

			RedisClusterNode clusterNodeForSlot = partitions.getPartitionBySlot(slot);
			WeaveRedisCluster<K, V> weaveRedisCluster = new WeaveRedisCluster<>();
			// The replacement future completes with the same connection or exception as the one
			// from the lookup.
			res = weaveRedisCluster.getWriteConnectionWrapper(res, slot, clusterNodeForSlot);

		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
        }
        return res;
    }
    
    /**
     * Same steps as getWriteConnection, applied to the read connection for the slot.
     */
    private CompletableFuture<StatefulRedisConnection<K, V>> getReadConnection(int slot) {
		CompletableFuture<StatefulRedisConnection<K, V>> res = (CompletableFuture<StatefulRedisConnection<K, V>>) OriginMethod.call();
		try {
			if (partitions == null) {
				return res;
			}

			RedisClusterNode clusterNodeForSlot = partitions.getPartitionBySlot(slot);
			WeaveRedisCluster<K, V> weaveRedisCluster = new WeaveRedisCluster<>();
			res = weaveRedisCluster.getReadConnectionWrapper(res, slot, clusterNodeForSlot);

		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
        }
        return res;
    }

}
