/*
 * Puts child entries back into a journaled child list that does not hold them among its current
 * keys. addStages registers a single ItemCollector, whose targets are the journal's sorted child
 * keys. applyTransition inserts each missing entry at its version, skipping plain entries whose
 * version is already taken. Children-array entries are inserted and then marked deleted, and the
 * transition aborts if nothing was inserted. No fields of its own are serialized, and readFirst is
 * not supported.
 */
package app.transaction3;

import app.access.CodeSets;
import app.access.Privilege;
import app.codec2.Serializer;
import app.entity.Element;
import errors.ElementException;
import errors.NamedKeyExceptionA;
import errors.NamedKeyExceptionC;
import app.fault.AbortException;
import app.activity.Record;
import app.journal.ChangeKey;
import app.journal.JournaledChildren;
import app.lock.rule.TargetFinder;
import app.queue.Transaction;
import app.transaction.LockSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public final class NameResolveTransaction extends Transaction {
    
    private ChangeKey[] entries;
    
    
    
    @Override
    public final void addStages(ArrayList<TargetFinder> s) {
        
        s.add(new ItemCollector(this));
    }



    @Override
    protected final void applyTransition(LockSet locks) throws NamedKeyExceptionA, NamedKeyExceptionC, ElementException, AbortException {
        
        // fixed becomes true once any entry is inserted; if none is, the transition ends with
        // AbortException.
        boolean fixed = false;
        // The first locked entry is taken to be the journal of children.
        JournaledChildren journal = (JournaledChildren) locks.getEntries()[0];

        Collection children = journal.childKeys(true, CodeSets.DEFAULT_FILTER, locks);
        // A set gives fast membership tests while walking entries.
        HashSet childrenSet = new HashSet(children);
        
        for (ChangeKey pair : entries) {
            
            if (!childrenSet.contains(pair.getNode()) ) {
                
                // A plain entry is skipped when the journal already has a child at that version
                // with no removals there. Children-array entries are never skipped by this check.
                if (journal.findChild(locks, pair.getVersion()) != null && !journal.hasRemovalsAt(pair.getVersion()) && 
                        ! pair.isChildrenArray() ) {
                    
                    System.out.println("Skipping " +  pair + " since already found another one with that name");
                    continue;
                }
                
                journal.insertChild(pair.getNode(), pair.getVersion());
                                
                // A children-array entry is added and then marked deleted right away.
                if (pair.isChildrenArray()) {
                    
                    journal.markChildDeleted(pair.getNode(), pair.getVersion());
                    fixed = true;
                    
                } else {
                
                    fixed = true;
                }
            }
        }
        
        if (!fixed) {
            
            throw new AbortException();
        }
    } 
    
    
    
    @Override
    protected final void checkWriteAccess(Privilege[] generalPrivilegeSet, Element[] elements) {
    }    



    /**
     * Always throws; this transaction supplies no first record.
     */
    @Override
    protected final Record readFirst(Element[] elements) {
        
        throw new RuntimeException();
    }    



    @Override
    public final short getTypeId() {
     
        return 1830;
    }


    public NameResolveTransaction() {

    }



    /**
     * Defines no field ids of its own, so every tagged field after the superclass data is passed
     * to addExtraField.
     */
    @Override
    public final int readFields(ByteBuffer b) {

        int headerSize = super.readFields(b);
        
        byte fields = b.get();
        
        for (int i = 0; i < fields; i++) {
           
            int fieldType = Serializer.readFieldType(b);
            
            int fieldHeader = b.getInt();
            
            int markerPos = b.position();
            
            switch(fieldHeader) {
                
                default:
                    
                    this.addExtraField(b, fieldType, fieldHeader, headerSize);
                    break;
                
            }
            
            this.readExtraField(b, markerPos, fieldType, fieldHeader);
        }
        return headerSize + 1;
    }


    /**
     * Writes an empty field group, with a count of zero, after the superclass fields.
     */
    @Override
    public final int writeFields(ByteBuffer b) {
        
        int extraHeaderSize = super.writeFields(b);

        short numFields = 0;
        
        int headerOffset = this.writeLengthPlaceholder(b);
        
        writeFieldGroup(b, (byte) numFields, headerOffset, extraHeaderSize);
        
        return extraHeaderSize + 1;
    }
}
