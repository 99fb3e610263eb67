// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.trace;

public class LocalContext {
}
