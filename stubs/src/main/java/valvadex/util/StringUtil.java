// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.util;

public class StringUtil {
	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}
}
