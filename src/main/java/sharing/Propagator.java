/*
 * Receives climb results: climbTo records a reached grant, and onClimbFinished lets the owner drop
 * a finished climber.
 */
package sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.security.SymmetricKey;
import clearance.ClimbListener;

public abstract class Propagator{
	public abstract void climbTo(ElementKey rights, KeyPair client, ElementKey node, ElementKey info, SymmetricKey notice);
	
	public abstract void onClimbFinished(ClimbListener listener);
}
