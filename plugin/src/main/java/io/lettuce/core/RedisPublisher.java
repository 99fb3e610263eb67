/*
 * Keeps a trace active across thread hops for reactive Redis commands. The publisher captures the
 * current trace when it is constructed. If there is none, subscribe falls back to the WTP-TXID
 * entry of the subscriber's Reactor context, which may hold a txid number or the TraceContext
 * itself. RedisSubscription repeats that lookup at subscription time and attaches its context
 * around dispatchCommand, so the command runs with the trace active on whatever thread executes
 * it.
 */
package io.lettuce.core;

import io.lettuce.core.api.StatefulConnection;
import io.lettuce.core.protocol.RedisCommand;

import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.reactivestreams.Subscriber;

import reactor.core.CoreSubscriber;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lettuce7_0.WeaveConf;

@Weaving
class RedisPublisher<K, V, T> {
 
	/**
	 * Initialized at construction, so it holds the trace of the thread that built the publisher,
	 * or null.
	 */
	private TraceContext wCtx = TraceContextManager.getLocalContext();
	
	public RedisPublisher(RedisCommand<K, V, T> command, StatefulConnection<K, V> connection, boolean dissolve, Executor scheduler) {

	}

	public RedisPublisher(Supplier<RedisCommand<K, V, T>> commandSupplier, StatefulConnection<K, V> connection, boolean dissolve, Executor scheduler) {

	}

	public void subscribe(Subscriber<? super T> subscriber) {
		if (wCtx == null && subscriber instanceof CoreSubscriber) {
			try {
				Object wtxid =((CoreSubscriber<?>) subscriber).currentContext().getOrDefault("WTP-TXID",null);				
				if(wtxid instanceof Number) {
					 wCtx = TraceContextManager.getContext(((Number)wtxid).longValue());
				}else if(wtxid instanceof TraceContext){
					 wCtx = (TraceContext)wtxid;
				}
			} catch (Throwable t) {
				WeaveConf.logLettuceException(t);
			}
		}
		
		if(wCtx != null) {
			TraceContextManager.attach(wCtx);//redis 실행 전에 wCtx attach! (어쨌든 여기서 홀딩하는 trace가 존재한다는 의미이니까)
		}
		try {
			// The finally block pairs each attach with one detach, even if the call throws.
			OriginMethod.call();
		} finally {
			if(wCtx != null) {
				TraceContextManager.detach();
			}
		}
	}
	
	@Weaving
	static class RedisSubscription<T> {
		private Executor executor;
		private TraceContext sCtx ;
		void subscribe(Subscriber<? super T> subscriber) {
			try {
				sCtx = TraceContextManager.getLocalContext();
				if(sCtx==null && subscriber instanceof CoreSubscriber) {
					Object wtxid =((CoreSubscriber<?>) subscriber).currentContext().getOrDefault("WTP-TXID",null);				
					if(wtxid instanceof Number) {
						sCtx = TraceContextManager.getContext(((Number)wtxid).longValue());
					}else if(wtxid instanceof TraceContext){
						sCtx = (TraceContext)wtxid;
					}
				}
				
			} catch (Throwable t) {
				WeaveConf.logLettuceException(t);
			} 
			OriginMethod.call();
		}
		
		void dispatchCommand() {
			try {
				if(sCtx != null) {
					Thread thread = Thread.currentThread();
					// When dispatch runs on a thread other than the one recorded in the context,
					// the context is pointed at the current thread before it is attached.
					if (sCtx.threadId != thread.getId()) {
						sCtx.thread = thread;
						sCtx.threadId = thread.getId();
					}
					TraceContextManager.attach(sCtx);//wCtx 가 이미 들어가 있어도 괜찮다. 스태킹 하는 것이기때문에	
				}
			} catch (Throwable t) {
				WeaveConf.logLettuceException(t);
			}
			
			try {
				OriginMethod.call();
			} finally {
				if(sCtx != null) {
					TraceContextManager.detach();
				}
			}
		}
	}

}
