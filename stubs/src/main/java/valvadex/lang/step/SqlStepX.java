// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.lang.step;

public class SqlStepX {
	public int hash, dbc, elapsed, error, start_time;
	public byte xtype, pcrc;
	public byte[] p2;
}
