package filefilter;

import app.entity.Element;
import app.meta.api.MetaProvider;
import protocol.BaseRuntimeException;

/**
 * Base of filter records that can be rebound to another owner scope.
 */

public abstract class FilterRecord extends Element
{
/**
 * Once the Element constructor has run, the key must be valid.
 */
public FilterRecord(Element scope,byte id)
{   super(scope,id) ;
    assert getElementKey() != null ;
    }

/**
 * Subclasses return a copy bound to the given scope.
 */
public abstract FilterRecord rebind(Element scope) ;

/**
 * Always throws for every node.
 */
public final boolean isEncryptedFor(MetaProvider node)
{
throw new BaseRuntimeException() ;
}

public final void prepareFor(MetaProvider node)
{}
 
// used when deserializing
public FilterRecord()
{
}

}
