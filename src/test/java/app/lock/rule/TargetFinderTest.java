package app.lock.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import app.access.ElementKey;

public class TargetFinderTest {

	@Test
	public void pickTargetKeepsLockableTargetOtherwiseFallsBackToSourceAndIdleFinderNeverLocks() throws Exception {
		TargetFinder finder = new IdleLockStrategy(null);
		ElementKey source = new ElementKey(1, 1, (byte) 0);
		ElementKey lockable = new ElementKey(2, 2, (byte) 11);
		ElementKey other = new ElementKey(3, 3, (byte) 1);

		assertSame(lockable, finder.pickTarget(source, lockable));
		assertSame(source, finder.pickTarget(source, other));
		assertEquals(LockState.NONE, finder.lockState(null));
		assertNull(finder.findTargets(null, true));
	}
}
