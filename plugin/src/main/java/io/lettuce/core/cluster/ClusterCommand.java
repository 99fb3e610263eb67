/*
 * Gives Lettuce's ClusterCommand a public _ctx_ trace field, merged in by weaving.
 */
package io.lettuce.core.cluster;

import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
class ClusterCommand<K, V, T> {
	public TraceContext _ctx_;
}
