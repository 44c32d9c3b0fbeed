package app.sync;

import app.access.CodeSets;
import app.access.ElementKey;
import app.access.KeyPair;
import app.entity.Element;
import app.entity2.EncryptedFolder;
import app.entity2.FileNode;
import errors.ElementException;
import errors.WrappedCacheException;
import app.melvenex.MelveNex;
import app.melvenex.MetaBase;
import app.meta.api.MetaProvider;
import app.serial.reader.SerializationException;
import lombok.SneakyThrows;

/**
 * Base sync. execute rekeys the node through executeExcept and updates its children; commit rekeys
 * from a given old meta instead.
 */
public class SyncOperation {
	protected EncryptedFolder node;
	protected MelveNex context;
	
	public SyncOperation(EncryptedFolder element, MelveNex basis) {
		// Nodes of type code 27 are not handled here
		assert element.getElementKey().getTypeCode() != 27;
		node = element;
		context = basis;
	}
	/*
	 * Loads the node's meta data and syncs its children, skipping the children owned by the node's handler.
	 */
	public void execute(MetaProvider meta) throws WrappedCacheException, ElementException {
		// Get own meta data
		FileNode own = (FileNode) meta.getMeta(new KeyPair(node.getUser(), node.getNodeKey()));
		
		// Load owner data unless the node is an owned folder
		if(!node.isOwnedFolder())
			 own.getStorage2().loadOwner(meta, node.getOwner());

		// Children owned by the node's handler are left untouched.
		executeExcept(meta, own.getPendingNode());
	}
	// Rekeys the node and syncs its children, skipping the children owned by except
	protected void executeExcept(MetaProvider meta, ElementKey except) throws WrappedCacheException, ElementException {
		// Get own meta data
		FileNode own = (FileNode) meta.getMeta(new KeyPair(node.getUser(), node.getNodeKey()));
		// Load owner data unless the node is an owned folder
		if(!node.isOwnedFolder())
			 own.getStorage2().loadOwner(meta, node.getOwner());
		
		node.setDirty();
		// The context is rekeyed before the loop, so every child is updated against the new keys.
		context.rekeyMeta(node.getKey(), own.getHandler());

		for(EncryptedFolder folder : node.<EncryptedFolder>loadChildren(meta, CodeSets.codeSetA)) {
			if(except != null && folder.getOwner().equals(except))
				continue;
			// Children must be unlocked before updateChild; owned folders and frozen children skip
			// this step.
			if(!folder.isFrozen() && !folder.isOwnedFolder()) {
				try {
					folder.getStorageStrict().unlockWithParentKey(folder, context.getOwnKey());
				} catch (SerializationException ex) {
					throw new WrappedCacheException(ex);
				}
				assert folder.isFrozen();
			}
			folder.getStorageStrict().setParent(folder.getKey(), context);
		}
	}
	/** Loads the data of the owner, a node of this node's user, requesting it when not there yet. */
	@SneakyThrows(ElementException.class)
	public final void loadOwner(MetaProvider meta, ElementKey owner) {
		meta.requestMeta(node, new KeyPair(node.getUser(), owner));
	}
	/** Rekeys the node from the old meta data and updates its children */
	public void commit(MetaProvider meta, MetaBase oldContext) throws ElementException {
		// The context is rekeyed before the owned-folder check, so that exception leaves the
		// context already rekeyed.
		context.rekey(node.getKey(), oldContext);
		if(node.isOwnedFolder())
			throw new RuntimeException();
		node.setDirty();
		// Update all child meta-data
		for(Element e : node.<EncryptedFolder>loadChildren(meta, CodeSets.codeSetA)) {
			EncryptedFolder folder = (EncryptedFolder) e;
			// Public or owned children get their link refreshed from the new context. All other
			// children reload storage from this node's storage.
			if(folder.isPublic() || folder.isOwnedFolder()) {
				folder.getStorageStrict().setParent(folder.getKey(), context);
			}
			else {
				folder.getStorage2().commit(meta, node.getStorageStrict());
			}
		}
	}
}
