/*
 * Times each command dispatched on a connection as an SQL step in the active trace. dispatch uses
 * the thread's trace or, failing that, the trace last remembered on this connection. It pushes an
 * SqlStepX and registers a WeaveRedisCommandConsumer that completes the step when the command
 * finishes. Steps are recorded only once the target is known through weaveRedisURI or
 * weaveClusterNode.
 */
package io.lettuce.core;

import io.lettuce.core.cluster.models.partitions.RedisClusterNode;
import io.lettuce.core.protocol.AsyncCommand;
import io.lettuce.core.protocol.CommandWrapper;
import io.lettuce.core.protocol.CompleteableCommand;
import io.lettuce.core.protocol.RedisCommand;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.LocalContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.sql.TraceSQL;
import valvadex.lang.ref.BYTE;
import valvadex.lang.step.SqlStepX;
import valvadex.lettuce7_0.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.StringUtil;

@Weaving
public class StatefulRedisConnectionImpl<K, V> {
	// Retrieve Connection Info
	public TraceContext wCtx;
	
	/**
	 * Set at connect time or from the myself line of a CLUSTER NODES reply; together with
	 * weaveClusterNode it gates step recording in dispatch.
	 */
	public RedisURI weaveRedisURI;
	public RedisClusterNode weaveClusterNode;
	public LocalContext weaveDbcContext;
	public LocalContext weaveMethodContext;
	public String weaveRedisUrl;

	public <T> RedisCommand<K, V, T> dispatch(RedisCommand<K, V, T> command) {
		// True only when this call attached the remembered trace itself, so finally detaches
		// exactly what was attached here.
		boolean localToPop = false;
		try {
			TraceContext wCtx = TraceContextManager.getLocalContext();
			// fall back to the trace last seen on this connection
			if(wCtx==null && this.wCtx!=null) {
				// A closed trace is dropped rather than reused, so later commands do not extend a
				// finished transaction.
				if(!this.wCtx.closed) {
					wCtx = this.wCtx;
					TraceContextManager.attach(wCtx);
					localToPop = true;
				}else {
					this.wCtx = null;
				}
			}
			if(command != null && wCtx != null && !wCtx.closed && (weaveRedisURI != null || weaveClusterNode != null)) {
				this.wCtx = wCtx;
				// Milliseconds derived from nanoTime; the consumer subtracts this value from its
				// own reading in the same unit.
				final long startTime = System.nanoTime() / 1_000_000L;
				SqlStepX sqlStep = null;
				
				// Commands of any other type get no step, because no completion callback would pop
				// it.
				if(command instanceof AsyncCommand) {
					sqlStep = createAndPushSqlStep(command, wCtx);
					((AsyncCommand<?, ?, T>) command).onComplete(new WeaveRedisCommandConsumer(command, wCtx, startTime, sqlStep, this));
				}else if(command instanceof CompleteableCommand) {
					sqlStep = createAndPushSqlStep(command, wCtx);
					((CompleteableCommand<T>) command).onComplete(new WeaveRedisCommandConsumer(command, wCtx, startTime, sqlStep, this));
				} else if (command instanceof CommandWrapper) {
					sqlStep = createAndPushSqlStep(command, wCtx);
					((CommandWrapper<?, ?, T>) command).onComplete(new WeaveRedisCommandConsumer(command, wCtx, startTime, sqlStep, this));
				}
			}

			if (command.getType() != null) {
				String typeStr = command.getType().toString();
				// While the target is still unknown, the reply to a CLUSTER command is watched so
				// the node address can be learned.
				if ("CLUSTER".equals(typeStr) && weaveRedisURI == null && weaveClusterNode == null) {
					attachNodeDetection(command);
				}
			}
		} catch (Throwable t) {
			WeaveConf.logLettuceException(t);
		}
		try {
			return (RedisCommand<K, V, T>) OriginMethod.call();
		} finally {
			if (localToPop) {
				TraceContextManager.detach();
			}
		}
	}
	
	private <T> SqlStepX createAndPushSqlStep(RedisCommand<K, V, T> command, TraceContext wCtx) {
		String typeStr = command.getType() != null ? command.getType().toString() : "UNKNOWN";
		String param = null;
		// Arguments are extracted only when both parameter switches are on; a failure leaves param
		// null.
		if (ConfTrace.trace_sql_param_enabled && WeaveConf.trace_redis_lettuce_args_enabled) {
			if (command.getArgs() != null) {
				try {
					param = command.getArgs().extractAllParams();
				} catch (Throwable t2) {
					WeaveConf.logLettuceException(t2);
				}
			}
		}
		SqlStepX step = new SqlStepX();
		// The command type name is hashed and registered as the SQL text, so all commands of one
		// type share a hash.
		step.hash = HashUtil.hash(typeStr);
		DataTextAgent.SQL.add(step.hash, typeStr);
		step.xtype = 48;
		if (ConfTrace.trace_sql_param_enabled) {
			if (StringUtil.isNotEmpty(param)) {
				BYTE pcrc = new BYTE();
				step.p2 = TraceSQL.toParamBytes(param, pcrc);
				step.pcrc = pcrc.value;
			}
		}
		step.start_time = wCtx.getElapsedTime();
		wCtx.profile.push(step);
		return step;
	}

	private <T> void attachNodeDetection(RedisCommand<K, V, T> command) {
		if (command instanceof AsyncCommand) {
			((AsyncCommand<?, ?, T>) command).onComplete((result, exception) -> {
				try {
					if(result!=null && command.getArgs()!=null) {
						String param = command.getArgs().extractAllParams();
						if ("NODES".equals(param)) {
							String resultStr = result.toString();
							// 1. 먼저 응답에 내 노드(myself) 정보가 포함되어 있는지 확인
							if (resultStr.contains("myself")) {
								String[] lines = resultStr.split("\n");
								for (String line : lines) {
									if (line.contains("myself")) {
										String[] parts = line.split(" ");
										if (parts.length > 1) {
											String addrInfo = parts[1].split("@")[0];
											String[] hostPort = addrInfo.split(":");
											if (hostPort.length == 2) {
												String host = hostPort[0];
												String port = hostPort[1];
												// 2. IP와 포트가 '정상적으로' 파싱되었을 때만 URI 생성
												this.weaveRedisURI = RedisURI.create("redis://" + host + ":" + port);
											}
										}
										// 파싱에 실패하더라도 더 이상 myself 라인을 찾을 필요가 없으므로 루프 즉시 종료
										break;
									}
								}
							}
						}
					}
				} catch (Throwable t2) {}
			});
		}
	}

}
