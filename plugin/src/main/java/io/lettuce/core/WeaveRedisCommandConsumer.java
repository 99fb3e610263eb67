/*
 * Completes the SQL step that StatefulRedisConnectionImpl pushed for a Redis command. When the
 * command finishes, accept records the step's elapsed milliseconds, the target as a db string and
 * any error. It then feeds the SQL meter and statistics, adds to the trace's sql counters and pops
 * the step from the profile.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.RedisCommand;

import java.util.function.BiConsumer;

import valvadex.agent.counter.meter.MeterSQL;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatSql;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce7_0.WeaveConf;
import valvadex.util.HashUtil;

public class WeaveRedisCommandConsumer<K, V, T> implements BiConsumer<T, Throwable> {

	private final RedisCommand<K, V, ?> command;
	private final TraceContext ctx;
	private final long startTime;
	private final SqlStepX sqlStep;
	private final Object connection;

	public WeaveRedisCommandConsumer(RedisCommand<K, V, ?> command, TraceContext ctx, long startTime, SqlStepX sqlStep, Object connection) {
		this.command = command;
		this.ctx = ctx;
		this.startTime = startTime;
		this.sqlStep = sqlStep;
		this.connection = connection;
	}
 
	@Override
	public void accept(T result, Throwable throwable) {
		try {
			// Both readings are nanoTime converted to milliseconds; for example, readings of 1005
			// and 1017 give 12.
			int elapsed = (int) ((System.nanoTime() / 1_000_000L) - startTime);
			String dbStr = this.buildDbString();
			if (sqlStep != null && ctx != null) {
				int dbHash = HashUtil.hash(dbStr);
				DataTextAgent.dbc(dbHash, dbStr);
				sqlStep.dbc = dbHash;
				sqlStep.elapsed = elapsed;
				if(throwable != null) {
					ErrorArg arg = new ErrorArg();
					arg.exception = throwable;
					arg.message = throwable.getMessage();
					arg.setTraceCtx(ctx);
					arg.appendSql(sqlStep.hash);
					// addError returns an id that is stored on the step; a nonzero sqlStep.error
					// is what marks the step as failed in the meter and statistics below.
					sqlStep.error = StatError.getInstance().addError(arg);
					ctx.handleSqlErrorStack(throwable);
				}
				MeterSQL.getInstance().add(sqlStep.dbc, sqlStep.elapsed, sqlStep.error != 0);
				StatSql.getInstance().addSqlTime(ctx.service_hash, ctx.txid, sqlStep.dbc, sqlStep.hash, sqlStep.elapsed, sqlStep.error != 0);
				ctx.sql_count++;
				ctx.sql_time += sqlStep.elapsed;
				// This pop matches the push in createAndPushSqlStep, so it runs only when a step
				// exists.
				ctx.profile.pop(sqlStep);
			}
		} catch (Throwable t2) {
			WeaveConf.logLettuceException(t2);
		}
	}
	
	
	private String buildDbString() {
		if (this.connection == null) {
			return "redis://unknown";
		}
		if (this.connection instanceof StatefulRedisConnectionImpl<?, ?>) {
			StatefulRedisConnectionImpl<?, ?> scs = (StatefulRedisConnectionImpl<?, ?>) this.connection;
			if (scs.weaveClusterNode != null && scs.weaveClusterNode.getUri() != null) {
				RedisClusterNode node = scs.weaveClusterNode;
				StringBuilder sb = new StringBuilder();
				sb.append("redis://");
				sb.append(node.getUri().getHost());
				sb.append(":");
				sb.append(node.getUri().getPort());
				sb.append("/");
				sb.append(node.getUri().getDatabase());
				if (node.getFlags() != null && !node.getFlags().isEmpty()) {
					sb.append(" (");
					boolean first = true;
					for (Object flag : node.getFlags()) {
						if (!first)
							sb.append(",");
						sb.append(flag.toString());
						first = false;
					}
					sb.append(")");
				}
				return sb.toString();
			} else if (scs.weaveRedisURI != null) {
				RedisURI uri = scs.weaveRedisURI;
				return "redis://" + uri.getHost() + ":" + uri.getPort() + "/" + uri.getDatabase();
			}
		}
		if (this.connection instanceof String) {
			return (String) this.connection;
		}
		return "redis://unknown";
	}
}
