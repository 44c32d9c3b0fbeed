/*
 * Filter record with child id 23 that stores a label, the key and name of the session's super
 * room, a creation time and an optional data buffer. The public constructor captures the room and
 * time, while rebind builds a record under another scope that keeps all five values of the
 * original. Its wire form splits across two buffers: the data buffer goes to the first, the other
 * fields to the second, and readFields accepts them in any order.
 */
package filefilter;

import lombok.SneakyThrows;
import app.access.ElementKey;
import codec.ServerClock;
import app.codec2.Serializer;
import app.entity.Element;
import errors.ElementException;
import events2.ElementEvent;
import java.nio.ByteBuffer;
import app.entity2.SecureElement;
import tree.SizedBuffer;

public final class NamedFilterRecord extends FilterRecord
{
    private String name;
    private String label;
    private long timestamp;
    private ElementKey node;
    private SizedBuffer filterData;

    /** construct a new filter definition
    @param scope owner scope
    @param comment comment for this filter
    */
    @SneakyThrows(ElementException.class)
    public NamedFilterRecord(Element scope, String comment)
    {
        super(scope,(byte) 23);

        label=comment;

        // An ElementException from the room lookups leaves the constructor unchecked through
        // Lombok's SneakyThrows rather than being declared.
        SecureElement context=scope.getSessionInfo().getSuperRoom();

        node=context.getElementKey();
        name=context.getName().getName();
        timestamp=ServerClock.currentTime();
        }

    /** rebind to a new owner scope */
    private NamedFilterRecord(Element scope,NamedFilterRecord prototype)
    {   super(scope,(byte) 23);

        node=prototype.node;
        name=prototype.name;
        timestamp=prototype.timestamp;
        label=prototype.label;
        // The data buffer object is shared with the prototype, not duplicated.
        filterData=prototype. filterData;

        }

	public final ElementKey getNode()
	{	return node ;
		}

	public final String getName()
	{   return name ;
		}

	public final String getLabel()
	{	return label ;
		}

	public final FilterRecord rebind(Element scope)
    {
        return new NamedFilterRecord(scope,this);
    }

public final ElementEvent getDefaultHandler()
{
  try {
    // Returns null instead of throwing when building the event fails, so callers must handle a
    // missing handler.
    return new ElementEvent(getParentElement(),this,app.access.ElementEvent.COMMENT_CHANGED);
    }
  catch(ElementException ex)
    {
    return null ;
    }
}

// used when deserializing
public NamedFilterRecord()
{
}

public final short getTypeId()
{
    return 11;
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
        case 1815000435:
            filterData = SizedBuffer.read(in);
            break;
        case 1475581140:
            node = ElementKey.read(in);
            break;
        case -1501539658:
            name = Serializer.readString(in);
            break;
        case 951530617:
            label = Serializer.readString(in);
            break;
        case 25573622:
            timestamp = Serializer.readLong(in);
            break;
        // Unknown field ids are kept through addExtraField rather than rejected.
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
byte count1=0 ;
byte count2=0 ;
int size1 = writeLengthPlaceholder(out1);
int size2 = writeSecondaryPlaceholder(out2);

// Only the data buffer goes to the first buffer, so count1 is zero or one.
if(filterData!=null) {
    ++count1;
    int mark=writeHeaderPlaceholder(out1,1815000435);
    filterData.write(out1);
    patchLength(out1,mark);
    }

if(node!=null) {
    ++count2;
    int mark=writeHeaderPlaceholder(out2,1475581140);
    node.write(out2);
    patchLength(out2,mark);
    }

if(name!=null) {
    ++count2;
    int mark=writeHeaderPlaceholder(out2,-1501539658);
    Serializer.writeString(name,out2);
    patchLength(out2,mark);
    }

if(label!=null) {
    ++count2;
    int mark=writeHeaderPlaceholder(out2,951530617);
    Serializer.writeString(label,out2);
    patchLength(out2,mark);
    }

// The timestamp is a primitive with no null case, so it is written every time and always counted.
++count2 ;
int mark=writeHeaderPlaceholder(out2,25573622);
Serializer.writeLong(timestamp,out2);
patchLength(out2,mark);

writeFieldGroup(out1,count1,size1,place);
writeSecondaryFieldGroup(out2,count2,size2,place);
return place+1;
}

}
