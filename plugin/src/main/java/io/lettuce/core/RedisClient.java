/*
 * Records on the resulting StatefulRedisConnectionImpl the RedisURI used for a standalone connect.
 * WeaveRedisCommandConsumer later turns that URI into the db string for each command.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.RedisCodec;

import java.time.Duration;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
public class RedisClient {

	private <K, V> ConnectionFuture<StatefulRedisConnection<K, V>> connectStandaloneAsync(RedisCodec<K, V> codec, RedisURI redisURI, Duration timeout) {
		ConnectionFuture<StatefulRedisConnection<K, V>> mFuture=(ConnectionFuture<StatefulRedisConnection<K, V>>) OriginMethod.call();
		try {
			TraceContext wCtx = TraceContextManager.getLocalContext();
			// The callback is registered even when there is no trace, so the URI is recorded for
			// every connection; only the error report needs wCtx.
			if(mFuture!=null && redisURI!=null) {
				 
				mFuture.whenComplete((h, t) -> {
					try {
						if(h instanceof StatefulRedisConnectionImpl) {
							((StatefulRedisConnectionImpl<?, ?>) h).weaveRedisURI=redisURI;
						}
						if(t!=null && wCtx!=null) {
							wCtx.handleMethodErrorStack(t);
						}
					} catch (Throwable ee) {
						WeaveConf.logLettuceException(ee);
					}
				});		
			}
		} catch (Throwable t2) {
			WeaveConf.logLettuceException(t2);
		}
		return mFuture;
	}

}
