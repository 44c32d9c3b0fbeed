/*
 * Element with child id 28 that maps element keys to links, filled through putEntry and
 * removeEntry and read back through getValues. In its wire form the whole map goes to the second
 * buffer of computeLength as a count followed by key-link pairs, and readFields rebuilds the map
 * from that count. The first buffer's group stays empty.
 */
package filefilter;

import app.access.ElementKey;
import app.access.Link;
import clearance2.GroupRoom;
import app.codec2.Serializer;
import app.entity.Element;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import sync.VersionedElement;

/**
 * Map of element keys to links.
 */

public class FilterMap extends Element
{
    private HashMap<ElementKey,Link> entries ;


public final VersionedElement copy()
{
FilterMap clone = (FilterMap) super.copy();
// HashMap.clone copies the table but not the keys or links, so both elements share those objects.
clone.entries = (HashMap<ElementKey,Link>) entries.clone();
return clone ;
}

public FilterMap(GroupRoom scope)
{   super(scope,(byte) 28) ;
    entries = new HashMap<>();
    }


/**
 * Argument order is link first, key second, the reverse of the map; a repeated key replaces its
 * link.
 */
public final void putEntry(Link reference,ElementKey id)
{   entries.put(id,reference) ;
	}

public final void removeEntry(ElementKey id)
{   entries.remove(id) ;
    }

public final Link[] getValues()
{
    // Order follows the HashMap's iteration order and is not stable across changes.
    return entries.values().toArray(new Link[entries.size()]);

    }

// used when deserializing
public FilterMap()
{
}

public final short getTypeId()
{
    return 28;
}

public final int readFields(ByteBuffer in)
{
int size = super.readFields(in);
byte extraCount = in.get();

for(int i=0; i<extraCount; i++) {

    int tag = Serializer.readLength(in);
    int fieldId = in.getInt();
    int fieldStart = in.position();
    switch (fieldId) {
        case -602415628:
            int count = Serializer.readCount(in);
            entries = new HashMap(count);

            ElementKey id;
            Link link;

            for(int j=0; j<count; j++) {
                id=ElementKey.read(in);
                link=Link.read(in);
                entries.put(id,link);
                }
            break;
        default:
            addExtraField(in, tag, fieldId, size);
    }

    readExtraField(in, fieldStart, tag, fieldId);
    }

return size + 1;
}

public final int computeLength(ByteBuffer out1,ByteBuffer out2)
{
int place=super.computeLength(out1,out2);
byte count=0 ;
int size1 = writeLengthPlaceholder(out1);
int size2 = writeSecondaryPlaceholder(out2);

if(entries!=null) {
    ++count;
    int mark=writeHeaderPlaceholder(out2,-602415628);
    int max=entries.size();
    Serializer.writeCount(max,out2);

    for(Map.Entry<ElementKey,Link> entry:entries.entrySet()) {
        ElementKey id = entry.getKey() ;
        Link link = entry.getValue() ;
        id.write(out2);
        link.write(out2);
        // Counts down from the written count so the assert can check that exactly that many pairs
        // were written.
        --max;
        }

    assert max== 0;

    patchLength(out2,mark);
    }

writeFieldGroup(out1,(byte) 0,size1,place);
writeSecondaryFieldGroup(out2,count,size2,place);
return place+1;
}

}
