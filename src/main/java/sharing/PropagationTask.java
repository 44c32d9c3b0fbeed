/*
 * Applies a sharing change to one node. Each receiver's entry is put into the node state, and an
 * ElementClimber starts for every receiver whose entry changed. The climbers report grants back
 * through climbTo and their end through onClimbFinished. The callback fires at most once, after
 * the last registered climber has finished.
 */
package sharing;

import app.access.ElementKey;
import app.access.KeyPair;
import app.meta.api.MetaProvider;
import app.security.SymmetricKey;
import clearance.ClimbListener;
import clearance.ElementClimber;
import security.clearance.FriendEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class PropagationTask extends Propagator {
	
	//Set once all climbers have finished and the callback was fired
	private boolean done = false;
	private final KeyPair rights;
	private final NodeSharingState nodeState;
	private final ElementKey nodeId;
	private final Collection<FriendEntry> clearances;
	private final NodeCallback callback;
	private final LinkedList<ElementClimber> climbers;
	private final Executor executor;
	
	private PropagationTask(KeyPair rights, NodeSharingState nodeState, ElementKey nodeId, Collection<FriendEntry> clearances,
	 NodeCallback callback, LinkedList<ElementClimber> climbers, Executor executor) {
		this.rights = rights;
		this.nodeState = nodeState;
		this.nodeId = nodeId;
		this.clearances = clearances;
		this.callback = callback;
		this.climbers = climbers;
		this.executor = executor;
	}
	
	public PropagationTask(KeyPair rights, NodeSharingState nodeState, ElementKey nodeId, Collection<FriendEntry> clearances,
	 NodeCallback callback, Executor executor) {
		this(rights, nodeState, nodeId, clearances, callback, new LinkedList<>(), executor);
	}
	
	public final void start(MetaProvider context) {
		// With no receivers the callback fires at once on the caller's thread; otherwise the work
		// runs on the executor, or inline when there is none.
		if (clearances.isEmpty()){
			if (callback != null) callback.complete(rights.getElement());
		} else {
			if (executor != null) executor.execute(new PropagationRunner(this, context));
			else propagate(context);
		}
	}
	
	final void propagate(MetaProvider context){
		if (clearances.isEmpty()){
			finish();
		} else {
			final List<ElementClimber> toRun = new ArrayList<>(clearances.size());
			synchronized (climbers){
				for (FriendEntry receiver: clearances){
					final FriendEntry current = nodeState.replaceSlot(receiver.getUser(), receiver);
					// If replaceSlot returns an entry equal to the receiver, the receiver already
					// held it, so no climber is needed.
					if (current == null || !current.equals(receiver)){
						final ElementClimber climber = new ElementClimber(this, rights, nodeId, receiver);
						toRun.add(climber);
						// All climbers are registered before any starts, so one finishing early
						// cannot empty the list while others are still waiting to run.
						climbers.addLast(climber);
					}
				}
			}
			
			if (toRun.isEmpty()) finish();
			else {
				for (ElementClimber climber: toRun) climber.climb(context);
			}
		}
	}
	
	private final void finish(){
		// isDone sets the done flag under the climbers lock when the list is empty, so later calls
		// see false and the callback cannot fire twice.
		if (callback != null && isDone()) callback.complete(rights.getElement());
	}
	
	private final boolean isDone(){
		boolean done = false;
		if (!this.done)
			synchronized (climbers){
				if (!this.done){
					done = climbers.isEmpty();
					if (done) this.done = true;
				}
			}
		return done;
	}

	@Override
	public final void climbTo(ElementKey rights, KeyPair client, ElementKey node, ElementKey customInfo,
	 SymmetricKey secKey){
		// Records the grant under customInfo, with the climbed key as the node it came through.
		nodeState.grant(customInfo, client, rights, secKey);
	}

	@Override
	public final void onClimbFinished(ClimbListener listener){
		synchronized (climbers){
			final boolean found = climbers.remove(listener);
			assert found: listener + " has not been found at the active climbers";
		}
		
		finish();
	}
}
