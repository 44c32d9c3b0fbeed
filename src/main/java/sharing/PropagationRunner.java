/*
 * Runnable that lets the executor thread run the task's propagate with the captured provider.
 */
package sharing;

import app.meta.api.MetaProvider;

final class PropagationRunner implements Runnable {
	
	private final PropagationTask task;
	private final MetaProvider context;

	public PropagationRunner(PropagationTask task, MetaProvider context) {
		this.task = task;
		this.context = context;
	}

	@Override
	public final void run(){
		task.propagate(context);
	}
}
