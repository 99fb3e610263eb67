// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.stat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import valvadex.util.HashUtil;

public class StatError {
	private static final StatError instance = new StatError();
	public final List<ErrorArg> errors = Collections.synchronizedList(new ArrayList<>());

	public static StatError getInstance() {
		return instance;
	}

	/** Keeps the error; returns its non-zero hash, of the exception class. */
	public int addError(ErrorArg arg) {
		errors.add(arg);
		int hash = HashUtil.hash(arg.exception.getClass().getName());
		return hash == 0 ? 1 : hash;
	}
}
