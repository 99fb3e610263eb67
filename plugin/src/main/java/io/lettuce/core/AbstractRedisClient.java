/*
 * Attaches a callback to the channel initialization future so that a failed initialization is
 * recorded as an error on the trace context of the calling thread.
 */
package io.lettuce.core;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
public class AbstractRedisClient {
	
	protected <K, V, T  extends RedisChannelHandler<K, V>> ConnectionFuture<T> initializeChannelAsync(ConnectionBuilder connectionBuilder) {
		ConnectionFuture<T> mFuture=(ConnectionFuture<T>) OriginMethod.call();
		try {
			TraceContext wCtx = TraceContextManager.getLocalContext();
			if(mFuture!=null && wCtx!=null) {
				// handleAsync may run on another thread, so wCtx is captured here. The stage it
				// returns is not kept, so callers still get mFuture unchanged.
				mFuture.handleAsync((h,t)->{
					try {
						if(t!=null) {
							wCtx.handleMethodErrorStack(t);
						}
					} catch (Throwable ee) {
						WeaveConf.logLettuceException(ee);
					}
					return h;
				});	
			}
		} catch (Throwable t2) {
			WeaveConf.logLettuceException(t2);
		}
		return mFuture;
	}

	
	
}
