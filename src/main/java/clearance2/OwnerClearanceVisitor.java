/*
 * Delivery used to load a clearance record's certificate: it accepts every key and, on delivery,
 * casts the element to CompanyElement and calls startPowerKey with the key given at construction,
 * turning message or serialization failures into a ConnectionError for that element.
 */
package clearance2;

import app.access.ElementKey;
import app.entity.Element;
import app.entity2.CompanyElement;
import app.security.SymmetricKey;
import app.serial.reader.MessageException;
import app.serial.reader.SerializationException;
import errors.ConnectionError;
import messaging.delivery.Delivery;

final class OwnerClearanceVisitor implements Delivery
{
    final GroupClearances owner;
    private final SymmetricKey clearance;

    OwnerClearanceVisitor(GroupClearances owner, SymmetricKey clearance)
    {
        this.owner = owner;
        this.clearance = clearance;
    }

    public final boolean accepts(ElementKey hash)
    {
        return true;
    }

    public final void deliver(Element element) throws ConnectionError
    {
        try
        {
            ( (CompanyElement) element).startPowerKey(clearance);
        }
        catch (MessageException | SerializationException e)
        {
            throw new ConnectionError(element, e);
        }
    }
}
