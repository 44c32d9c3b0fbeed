/*
 * Delivery used when loading a submitter's clearance record: it accepts every key and applies each
 * delivered element, cast to ExtendedRecord, to the GroupRoom given at construction.
 */
package clearance2;

import app.access.ElementKey;
import app.entity.Element;
import messaging.delivery.Delivery;
import security.clearance.ExtendedRecord;

final class OwnerResultVisitor implements Delivery
{
    final GroupClearances owner;
    private final GroupRoom handler;

    OwnerResultVisitor(GroupClearances owner, GroupRoom handler)
    {
        this.owner = owner;
        this.handler = handler;
    }

    public final boolean accepts(ElementKey hash)
    {
        return true;
    }

    public final void deliver(Element element)
    {
        ( (ExtendedRecord) element).applyElement(handler);
    }

}
