// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.api.weaving;

/** The weaver replaces each call with a call of the target's original body. */
public class OriginMethod {
	public static Object call() {
		throw new IllegalStateException("OriginMethod.call() outside a woven method");
	}
}
