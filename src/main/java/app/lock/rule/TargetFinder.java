/*
 * Base for strategies that take a loaded element and return the keys to load next; only
 * findTargets is abstract, and the other methods give overridable defaults.
 */
package app.lock.rule;

import app.access.CodeSets;
import app.access.ElementKey;
import app.entity.Element;
import app.fault.FacadeBaseException;
import app.serial.reader.BaseMessage;
import errors.ElementException;
import messaging.delivery.Delivery;
import protocol.BaseRuntimeException;

import java.util.Collection;

/**
 * Defaults for finders: lock the receiver, rethrow errors and accept nothing. deliver and getTypeId
 * always throw.
 */
public abstract class TargetFinder extends BaseMessage implements Delivery
{
	public LockState lockState(Element receiver)
	{
		return LockState.LOCK;
	}

	/**
	 * DependencyResolver calls this for each finder error; rethrowing routes the error to the
	 * resolver's onError.
	 */
	public void handleError(ElementException e) throws ElementException
	{
		throw e;
	}

	@Override
	public boolean accepts(ElementKey result)
	{
		return false;
	}

	@Override
	public void deliver(Element receiver)
	{
		throw new BaseRuntimeException();
	}

	public ElementKey pickTarget(ElementKey source, ElementKey target)
	{
		// A target that matches a type in codeSetG is used as is; any other target is replaced by
		// the source key.
		return !target.matchesAnyType(CodeSets.codeSetG) ? source : target;
	}

	@Override
	public short getTypeId()
	{
		throw new BaseRuntimeException();
	}

	/**
	 * Null or an empty collection means no further loads for this element.
	 */
	public abstract Collection<ElementKey> findTargets(Element sender, boolean initial) throws ElementException, FacadeBaseException;
}
