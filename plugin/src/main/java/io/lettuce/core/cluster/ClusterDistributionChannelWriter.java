/*
 * Traces Redis cluster commands by carrying the caller's trace context on each ClusterCommand and
 * recording a SQL-style profile step when the command is written to a node connection. doWrite and
 * getCommandToSend put the thread-local context onto the command object, so writeCommand can read
 * it back even where that context is not current. writeCommand pushes a step onto the context's
 * profile and registers a completion consumer that receives the command, context, start time, step
 * and connection. Every method still runs the woven method's own logic through
 * OriginMethod.call(), and tracing errors are logged rather than thrown.
 */
package io.lettuce.core.cluster;

import io.lettuce.core.WeaveRedisCommandConsumer;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce7_0.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
class ClusterDistributionChannelWriter {
	
    private <K, V, T> RedisCommand<K, V, T> doWrite(RedisCommand<K, V, T> command) {
		// The context is stored before OriginMethod.call() so it is already on the command when it
		// is dispatched.
		if (command instanceof ClusterCommand) {
			((ClusterCommand)command)._ctx_ = TraceContextManager.getLocalContext();
		}
		return (RedisCommand<K, V, T>) OriginMethod.call();
	}
    
    /**
     * The returned command may be a different ClusterCommand from the one passed in, and the
     * returned one is what gets written later.
     */
    private <K, V, T> ClusterCommand<K, V, T> getCommandToSend(RedisCommand<K, V, T> command) {
		ClusterCommand<K, V, T> cmd = (ClusterCommand<K, V, T>) OriginMethod.call();
		try {
			// When the same object comes back, it keeps whatever context doWrite stored, so only a
			// newly created command needs the context set here.
			if (cmd != command) {
				cmd._ctx_ = TraceContextManager.getLocalContext();
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}

		return cmd;
	}

    private static <K, V> void writeCommand(RedisCommand<K, V, ?> command, boolean flush, StatefulRedisConnection<K, V> conn, Throwable throwable) {
    	TraceContext ctx = null;
    	try {
    		if (command instanceof ClusterCommand) {
    			ctx = ((ClusterCommand)command)._ctx_;
			}

    		// Milliseconds from the monotonic clock, handed to the completion consumer as the
    		// start of the command's duration.
    		long t0 = System.nanoTime() / 1000000;
	   		// A command with no context or a closed context skips tracing and is only written.
	   		if (ctx != null && !ctx.closed) {
	   		try {
	   			// The step's text is the command type name, or "UNKNOWN" when the command or its
	   			// type is null.
	   			String sql = command == null || command.getType() == null ? "UNKNOWN" : command.getType().toString();
	   			
	   			String paramText = null;
	   	        // Arguments are extracted only when both the general SQL-parameter flag and the
	   	        // Lettuce argument flag are on.
	   	        if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled) {					
	   	        	if (command != null && command.getArgs() != null) {
	   	        		try {
		   	        		paramText = command.getArgs().extractAllParams();
		   	        	} catch (Throwable t) {
		   	        		WeaveConf.logLettuceException(t);
		   	        	}

	   	        	}
	   			}

		        SqlStepX step = new SqlStepX();

				// The text is registered under its hash with DataTextAgent.SQL, so the step itself
				// carries only the hash.
				step.hash = HashUtil.hash(sql);
				DataTextAgent.SQL.add(step.hash, sql);
				step.xtype = 48;

	            // Parameter bytes and their checksum are set only when extraction produced
	            // non-empty text.
	            if (ConfTrace.trace_sql_param_enabled && StringUtil.isNotEmpty(paramText)) {
					BYTE out = new BYTE();
					step.p2	= TraceSQL.toParamBytes(paramText, out);
					step.pcrc = out.value;
				}
	            step.start_time = ctx.getElapsedTime();
	            ctx.profile.push(step);
	            
	            // Only the first matching command type gets a completion consumer; a command of
	            // none of these types still has its step pushed, with no completion callback.
	            if (command instanceof AsyncCommand) {
	                ((AsyncCommand<K, V, ?>) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, t0, step, conn));
	            } else if (command instanceof CompleteableCommand) {
	            	((CompleteableCommand<?>) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, t0, step, conn));
	            } else if (command instanceof CommandWrapper) {
	            	((CommandWrapper<?, ?, ?>) command).onComplete(new WeaveRedisCommandConsumer<>(command, ctx, t0, step, conn));
	            }
	   		} catch (Throwable th) {
	   			WeaveConf.logLettuceException(th);
	   		}
	   	}
   	} catch (Throwable t) {
   		WeaveConf.logLettuceException(t);
   	}
   	// This call sits outside every try block, so the command is written even when tracing fails.
   	OriginMethod.call();
   }
}
