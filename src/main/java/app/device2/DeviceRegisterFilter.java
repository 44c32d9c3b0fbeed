/*
 * A child-selection stage for DeviceRegisterOp that returns LockState.TARGET for every element it
 * is asked about, and keeps a reference back to the owning operation.
 */
package app.device2;

import app.access.ElementKey;
import app.entity.Element;
import app.lock.rule.LockState;
import app.policy.ChildSelector;

final class DeviceRegisterFilter extends ChildSelector {

    final DeviceRegisterOp owner;

    DeviceRegisterFilter(DeviceRegisterOp owner, ElementKey ownerKey, byte... filters) {
	super(ownerKey, filters);
	this.owner = owner;
    }

    @Override
    public final LockState lockState(Element targets) {
	return LockState.TARGET;
    }
}
