package clearance;

import app.meta.api.MetaProvider;

/**
 * A walk from a shared folder up through its parents. The propagator it reports to is told when
 * the walk ends, with the walker itself.
 */
public interface ClimbListener {

	/** Walks up from the start node, reporting each node, then reports the end. */
	void climb(MetaProvider store);
}
