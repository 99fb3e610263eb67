// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.trace.sql;

import java.nio.charset.StandardCharsets;

import valvadex.lang.ref.BYTE;

public class TraceSQL {
	/** The parameter text's bytes; their XOR goes into crc as a check byte. */
	public static byte[] toParamBytes(String param, BYTE crc) {
		byte[] b = param.getBytes(StandardCharsets.UTF_8);
		for (byte x : b) {
			crc.value ^= x;
		}
		return b;
	}
}
