/*
 * Runs a transaction that creates a group room for a user profile, together with its access
 * category, a secure element for the user and a favorites element, and registers all four in the
 * lock set. createRunner builds these and also prepares a named request, which createAnalyzer
 * later pairs with the signature it is given. The returned state message carries the profile's
 * contacts.
 */
package app.messages;

import app.access.ElementKey;
import app.access.LoginName;
import app.access.TextRecord;
import app.activity.PayloadRecord;
import app.activity.Record;
import app.crypto.KeyPair;
import app.crypto.PrivateKey;
import app.crypto.PublicKey;
import app.domain.DomainApplication;
import app.entity.SessionView;
import app.entity2.Favorites;
import app.entity2.SecureElement;
import app.fault.FacadeBaseException;
import app.lock.NamedRequest;
import app.lock.PairMessage;
import app.lock.request.SerializableSignature;
import app.meta.api.KeyResolver;
import app.profile.UserProfile2;
import app.queue.StateMessage;
import app.queue.TransactionRunner;
import app.transaction.LockSet;
import clearance2.GroupRoom;
import codec.ServerClock;
import errors.ElementException;
import security.clearance.AllFriendsCategory;
import message2.ContactSetRecord;
import protocol.BaseRuntimeException;
import protocol.InvalidFileNameException;

public class OpenFileTask extends TransactionRunner {
	private String name;
	private ElementKey parent;
	private UserProfile2 context;
	private TextRecord attachment;
	private PublicKey keys;
	private PrivateKey settings;
	private boolean ready;
	private PairMessage transport;
	private String label;
	private String tag;

	public OpenFileTask(KeyResolver pool, SerializableSignature transport,
			UserProfile2 context, ElementKey parent, String name, String label,
			String tag, KeyPair keys) {
		super(pool, transport);
		this.name = name;
		this.parent = parent;
		this.context = context;
		attachment = null;
		// The key pair is split: the public key goes to the secure element, and the private key
		// goes to the group room.
		this.keys = keys.publicKey;
		settings = keys.privateKey;
		this.label = label;
		this.tag = tag;
		ready = true;
	}

	@Override
	protected final StateMessage createRunner(SessionView sessionView,
			LockSet lockSet) throws FacadeBaseException {
		try {
			ElementKey userElement = context.getPublicKey();
			AllFriendsCategory category = new AllFriendsCategory(userElement,
					sessionView, DomainApplication.getPool());
			LoginName username = context.getName5();

			// The folder key comes from the shared pool's resolveKey with selector 1. The same key
			// is used for both the group room and the named request.
			ElementKey folderKey = DomainApplication.getPool().resolveKey(
					(byte) 1);
			GroupRoom folder = new GroupRoom(lockSet, ready, parent, username,
					name, folderKey, userElement, ServerClock.currentTime(),
					settings, category.getAccessKey(), sessionView);
			// The owner is set from the room's own user and creation time, so this can only happen
			// after the room is constructed.
			folder.setOwner(username, folder.getUser(),
					folder.getCreatedTime());
			category.addRoom(folder);

			SecureElement file = new SecureElement(context, attachment,
					category.getOwner(), keys, folder);
			file.setBirthday(context.getBirthday());
			file.setCountry(context.getCountry());
			// Favorites is added to the lock set only after its key has been linked into the
			// file's slots below.
			lockSet.addElement(file);
			lockSet.addElement(category);
			lockSet.addElement(folder);

			Favorites favorites = new Favorites(file);
			favorites.setOwner(context.getName5(), context.getPublicKey(),
					favorites.getCreatedTime());

			// The new file must have no children yet, so the favorites key goes in at index 0 as
			// the only child. The assert only runs when assertions are enabled.
			assert file.getSlots().childList().isEmpty();
			file.getSlots().insertChild(favorites.getOwner(), 0);
			lockSet.addElement(favorites);

			transport = new NamedRequest(parameters.getService(), context, folderKey,
					label, tag, context.getEmail());
			return new StateMessage(new ContactSetRecord(context.getContacts()));
		} catch (InvalidFileNameException e) {
			throw new BaseRuntimeException(e);
		} catch (ElementException e) {
			throw new FacadeBaseException(e);
		}
	}

	@Override
	protected final Record createAnalyzer(SerializableSignature transport) {
		// this.transport is set only inside createRunner, so calling this method before then
		// passes null.
		return new PayloadRecord(this.transport, transport);
	}
}
