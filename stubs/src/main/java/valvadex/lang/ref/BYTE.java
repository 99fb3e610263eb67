// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.lang.ref;

public class BYTE {
	public byte value;
}
