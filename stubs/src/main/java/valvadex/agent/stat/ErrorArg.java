// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.stat;

import valvadex.agent.trace.TraceContext;

public class ErrorArg {
	public Throwable exception;
	public String message;
	public long txid;
	public int sql;

	public void setTraceCtx(TraceContext ctx) {
		txid = ctx.txid;
	}

	public void appendSql(int sqlHash) {
		sql = sqlHash;
	}
}
