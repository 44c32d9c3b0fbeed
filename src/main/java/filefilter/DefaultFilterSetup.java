/*
 * Transaction that installs a folder's default filter list, with the target key as its only
 * dependency. Given the locked folder, applyTransition builds a FilterAction holding four preset
 * entries, registers it with the lock set and adds its owner to the folder. It aborts when the
 * folder's link store already has a child under id 37, the id FilterAction passes to its parent
 * when constructed. The target key is the one field this class adds to the wire form, under its
 * own field id.
 */
package filefilter;

import app.access.ElementKey;
import app.codec2.Serializer;
import app.entity.UserSession;
import app.fault.AbortException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import app.metadata.EntryInfo;
import app.metadata.EntryListMessage;
import app.entity2.EncryptedFolder;
import app.queue.Transaction;
import app.transaction.LockSet;

/**
 * Transaction installing the default filter list on a folder.
 */

public final class DefaultFilterSetup extends Transaction
{
private ElementKey target ;

public DefaultFilterSetup(UserSession session,
                        ElementKey period,
                        ElementKey node,
                        ElementKey target)
{
  super(session,period,node) ;
  this.target = target ;
  }

protected final boolean shouldWrapFailure()
{
 return true ;
}

public final ElementKey[] getDependencyKeys()
{  return new ElementKey[] { target } ;
   }

protected final void applyTransition(LockSet locks)
        throws AbortException
{
// Takes the first locked entry as the folder; an entry of any other type makes the cast throw.
EncryptedFolder folder = (EncryptedFolder) locks.getEntries()[0] ;
if(folder.getLinkStore().getChild((byte) 37)!=null) throw new AbortException() ;

ArrayList<EntryInfo> entries = new ArrayList<EntryInfo>();
entries.add(new EntryInfo("HiddenFileFilter",false,true,(byte) 1)) ;
entries.add(new EntryInfo("TempFileFilter",false,true,(byte) 2)) ;
entries.add(new EntryInfo("LockFileFilter",false,true,(byte) 3)) ;
entries.add(new EntryInfo("System File Filter",false,true,(byte) 5)) ;

EntryListMessage preferences = new EntryListMessage(entries,null) ;
FilterAction action = new FilterAction(folder,preferences) ;
locks.addElement(action) ;

folder.addEntry(action.getOwner()) ;
}

// used when deserializing
public DefaultFilterSetup()
{
}

public final short getTypeId()
{
    return 248;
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
        case -974512594:
            target = ElementKey.read(in);
            break;
        default:
            addExtraField(in, tag, fieldId, size);
    }

    readExtraField(in, fieldStart, tag, fieldId);
    }

return size + 1;
}

public final int writeFields(ByteBuffer out)
{
int place=super.writeFields(out);
byte count=0 ;
int size = writeLengthPlaceholder(out);

// A null target is left out entirely, so the group count written is zero and readFields leaves
// target null.
if(target!=null) {
    ++count;
    int mark=writeHeaderPlaceholder(out,-974512594);
    target.write(out);
    patchLength(out,mark);
    }

writeFieldGroup(out,count,size,place);

return place+1;
}

}
