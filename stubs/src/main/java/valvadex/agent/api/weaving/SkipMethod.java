// Stand-in for the valvadex agent, the host (published nowhere).
package valvadex.agent.api.weaving;

public @interface SkipMethod {
}
