// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
	public static boolean trace_sql_param_enabled;

	static {
		load();
		ConfObserver.add(ConfTrace.class.getName(), ConfTrace::load);
	}

	private static void load() {
		trace_sql_param_enabled = Configure.getInstance().getBoolean("trace_sql_param_enabled", false);
	}
}
