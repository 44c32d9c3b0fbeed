/*
 * Monitor-based set of held piece ids. acquire blocks while an id is held, and release frees it
 * and wakes every waiter to recheck its own id.
 */
package pieces.transfer;

import app.piece.PieceHash;
import java.util.HashSet;
import java.util.Set;

// 按 piece id 加锁 同一 piece 同时只允许一个持有者
public class PieceLockSet
{

	// 正在等待的线程个数
	private int waiters = 0;

	private final Set<PieceHash> pieces = new HashSet<>();

	public final synchronized void release(PieceHash pid)
	{
		boolean removed = this.pieces.remove(pid);
		assert removed : "Could not remove given piece id: " + pid;
		notifyAll();
	}

	public final synchronized void acquire(PieceHash pid) throws InterruptedException
	{
		// Not reentrant: a holder that calls acquire again for the same id waits for its own
		// release.
		while (pieces.contains(pid))
		{
			waiters++;
			try
			{
				wait();
			}
			finally
			{
				waiters--;
			}
		}
		pieces.add(pid);
	}

	@Override
	public synchronized String toString()
	{
		return "<" + getClass().getSimpleName() + " for pieces: " + this.pieces + ", " + this.waiters + " waiters>";
	}
}
