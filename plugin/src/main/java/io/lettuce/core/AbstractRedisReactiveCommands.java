/*
 * Tags the Mono or Flux built for each reactive Redis command with the current trace's txid under
 * the Reactor context key WTP-TXID. Subscription code running on another thread can then find the
 * trace again; RedisPublisher reads that key.
 */
package io.lettuce.core;

import io.lettuce.core.protocol.RedisCommand;

import java.util.function.Supplier;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
public abstract class AbstractRedisReactiveCommands<K, V> {

	@SuppressWarnings("unchecked")
	public <T> Mono<T> createMono(Supplier<RedisCommand<K, V, T>> commandSupplier) {
		// The trace is looked up on the calling thread, before the publisher is built.
		TraceContext wCtx = TraceContextManager.getLocalContext();
		Mono<T> mono = (Mono<T>) OriginMethod.call();
		try {
			if(wCtx==null) {
				return mono;
			}else {
				// contextWrite returns a new publisher. Without a trace, the original is returned
				// untouched.
				return mono.contextWrite(Context.of("WTP-TXID", wCtx.txid));
			}
			
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return mono;
	}

	@SuppressWarnings("unchecked")
	protected <T> Flux<T> createDissolvingFlux(Supplier<RedisCommand<K, V, T>> commandSupplier) {
		TraceContext wCtx = TraceContextManager.getLocalContext();
		Flux<T> flux = (Flux<T>) OriginMethod.call();
		try {
			if(wCtx==null) {
				return flux;
			}else {
				return flux.contextWrite(Context.of("WTP-TXID", wCtx.txid));
			}
			
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		return flux;
	}

}
