/*
 * How a finder says a receiver should be treated: target, lock, or neither.
 */
package app.lock.rule;

public enum LockState
{
	TARGET,
	LOCK,
	NONE
}
