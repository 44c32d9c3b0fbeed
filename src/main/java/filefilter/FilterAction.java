/*
 * Folder element, created with child id 37, that carries the folder's filter list as an
 * EntryListMessage. When decrypting its contents fails with a ConnectionError, it activates a
 * DefaultFilterSetup aimed at its own key and rethrows, so the caller still sees the failure. In
 * its wire form the filter list goes only to the second buffer of computeLength, leaving the first
 * buffer's group empty.
 */
package filefilter;

import app.codec2.Serializer;
import app.entity.Element;
import app.entity.UserSession;
import errors.ConnectionError;
import java.nio.ByteBuffer;
import app.serial.reader.BaseMessage;
import app.metadata.EntryListMessage;
import app.entity2.EncryptedFolder;
import app.security.SymmetricKey;
import sync.VersionedElement;

/**
 * Element holding the filter list of a folder.
 */

public final class FilterAction extends Element
{
private EntryListMessage filters ;

public final VersionedElement copy()
{
  FilterAction clone = (FilterAction) super.copy();
  clone.filters = (filters==null)? null : filters.copy() ;
  return clone ;
  }


public FilterAction(
        EncryptedFolder scope,
        EntryListMessage filters) 
{
    super(scope,(byte) 37);
    this.filters = filters;
    }

@Override
public final void decryptWithKey(SymmetricKey key) throws ConnectionError
{
try
  {
  super.decryptWithKey(key);
  }
catch(ConnectionError ex)
  { // need to deploy the default filter list
  UserSession session = (UserSession) getSession() ;
  // Passes this element's own key as the setup's target, its only dependency key; the exception is
  // rethrown afterwards so the decryption failure is not swallowed.
  new DefaultFilterSetup(session, getUser(),getNodeKey(), getElementKey()).activate() ;
  throw ex;
  }
}

/** Update the filter list this action points to */
public final void setFilterList(EntryListMessage list)
{   filters = list ;
	}

// used when deserializing
public FilterAction()
{

}

public final short getTypeId()
{
    return 41;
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
        case -1553550526:
            filters = (EntryListMessage) BaseMessage.deserialize(in);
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

if(filters!=null) {
    ++count;
    int mark=writeHeaderPlaceholder(out2,-1553550526);
    filters.toBytes(out2);
    patchLength(out2,mark);
    }

// The first buffer always gets a group with zero fields, whether or not filters is set.
writeFieldGroup(out1,(byte) 0,size1,place);
writeSecondaryFieldGroup(out2,count,size2,place);
return place+1;
}

}
