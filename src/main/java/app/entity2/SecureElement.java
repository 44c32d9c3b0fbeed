package app.entity2;

import app.access.AccessLevel;
import app.access.ElementKey;
import app.access.FileName;
import app.access.FilePath;
import app.access.KeyPair;
import app.access.Link;
import app.access.LoginName;
import app.access.TextRecord;
import app.activity.ProviderRecord;
import app.activity.Record;
import app.clearance.ActivatorRegistry;
import app.clearance.ClearanceListener;
import app.clearance.RoleActivator;
import codec.ServerClock;
import app.codec2.CountryCode;
import app.codec2.Serializer;
import app.conflict.ItemConflictException;
import app.crypto.PublicKey;
import app.entity.Element;
import app.entity.SessionView;
import errors.ConnectionError;
import errors.ElementException;
import errors.EmptyRequestException;
import errors.WrappedCacheException;
import app.fault.FacadeException;
import app.melvenex.MelveNex;
import app.melvenex.MetaBase;
import events2.ElementListener;
import app.meta.api.MetaProvider;
import app.metadata.FolderIndex;
import app.profile.UserProfile2;
import app.resources.Messages;
import app.security.SymmetricKey;
import app.serial.reader.SerializationException;
import app.sync.LeafSync;
import app.sync.SyncOperation;
import app.lock.request.SerializableSignature;
import clearance2.GroupRoom;
import fetch.ResultListener;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import messaging.delivery.Delivery;
import sharing.ClearanceManager;
import sys.ArrayUtils;
import lombok.SneakyThrows;

/**
 * A SecureElement is an encrypted folder element that acts as its own
 * session element. Owner access, its records and its transport file are
 * only available when the session's own key matches the key of this
 * element.
 */
public final class SecureElement extends EncryptedFolder implements NodeAccessor
{
	/**
	 * The scope record of the element.
	 */
	private TextRecord scope;

	/**
	 * The login name of the root.
	 */
	private LoginName root;

	/**
	 * Read from and written to the extra buffer only when non-null.
	 */
	private String label3;

	/**
	 * Set by setBirthday and always serialized, even when zero.
	 */
	private long birthday;

	/**
	 * Starts as the owner's country in the constructor; setCountry replaces it.
	 */
	private CountryCode country;

	/**
	 * The parent id of the element.
	 */
	private ElementKey parentId;

	/**
	 * The list of members.
	 */
	private ElementKey[] assignedMembers;

	/**
	 * Returned by getKeyInfo.
	 */
	private PublicKey typeInfo;

	/**
	 * The activation handle, created on first use.
	 */
	private RoleActivator activation;

	/**
	 * The folders attached to this element.
	 */
	private FolderIndex attributeSet;

	/**
	 * Set by setProfileFlags and always serialized.
	 */
	private byte profileFlags;

	/**
	 * Raised by increment and always serialized.
	 */
	private int counter;

	/**
	 * The ids of the user elements.
	 */
	private ArrayList<ElementKey> userElements;

	@Override
	public final SyncOperation getStorage2()
	{
		return new LeafSync(this, this.getMelveNex());
	}

	@Override
	public final FileName getFileName()
	{
		return this.root;
	}

	@Override
	public final EncryptedFolder copyWithCache()
	{
		// The user element list and folder index are copied, so changes to the copy do not reach
		// this element.
		final SecureElement element = (SecureElement) super.copyWithCache();
		if (this.userElements != null)
		{
			element.userElements = (ArrayList<ElementKey>) this.userElements.clone();
		}
		if (this.attributeSet != null)
		{
			element.attributeSet = this.attributeSet.copy();
		}
		return element;
	}

	@Override
	public final NodeAccessor getSessionElement()
	{
		return this;
	}

	@Override
	public final NodeAccessor getSessionElementFresh()
	{
		return this;
	}

	/**
	 * Creates the element for the given owner.
	 *
	 * @param owner   the owner
	 * @param seed    the scope of the element
	 * @param scope   the parent id
	 * @param scheme  the key information
	 * @param content the group room providing the folder settings
	 * @throws ItemConflictException if the element cannot be created
	 */
	public SecureElement(final UserProfile2 owner,
		final TextRecord seed,
		final ElementKey scope,
		final PublicKey scheme,
		final GroupRoom content)
		throws ItemConflictException
	{
		// The steps below read the element key, stamp and key, so they must follow this call. The
		// creation time is the server clock's current time.
		super(owner.getPublicKey(), content, ServerClock.currentTime());

		////////////////////////////////////
		// Compute end-point.
		////////////////////////////////////

		setOwner(null, this.elementKey, this.stamp);

		////////////////////////////////////
		// Store supervisor.
		////////////////////////////////////

		this.root = owner.getName5();

		////////////////////////////////////
		// Store port name.
		////////////////////////////////////

		this.scope = seed;

		////////////////////////////////////
		// Store parent.
		////////////////////////////////////

		this.parentId = scope;

		////////////////////////////////////
		// Store scheme name.
		////////////////////////////////////

		this.typeInfo = scheme;

		////////////////////////////////////
		// Default user profile to owner.
		////////////////////////////////////

		this.country = owner.getCountry();

		////////////////////////////////////
		// Create an initialized folder.
		////////////////////////////////////

		this.handler = new MelveNex(this.key, true, content.getSettings().currentKey);
	}

	/**
	 * Adds a user to the assigned members list.
	 */
	@Override
	public final void addNode(final ElementKey id)
	{
		if (assignedMembers == null)
		{
			assignedMembers = new ElementKey[]{id};
		}
		else
		{
			// Callers must not add an id that is already a member. This is checked only when
			// assertions are enabled.
			assert !ArrayUtils.containsElement(assignedMembers, id);
			assignedMembers = ArrayUtils.appendElement(assignedMembers, id, new ElementKey[assignedMembers.length + 1]);
		}
	}

	/**
	 * Removes a user from the assigned members list.
	 */
	@Override
	public final boolean removeNode(final ElementKey id)
	{
		final boolean removed;

		if (assignedMembers == null || assignedMembers.length <= 0)
		{
			removed = false;
		}
		else
		{
			final int length = assignedMembers.length;
			// The target array is one shorter than the current one, which is sized for a
			// successful removal.
			assignedMembers = ArrayUtils.removeElementOrNull(assignedMembers, id, new ElementKey[assignedMembers.length - 1]);
			// A null result counts as a removal. Otherwise a shorter array shows that the id was
			// found.
			removed = assignedMembers == null || length != assignedMembers.length;
		}

		return removed;
	}

	/**
	 * Returns the folders attached to this element.
	 *
	 * @return the attached folders, or null if none
	 */
	@Override
	public final FolderIndex getStorage()
	{
		return this.attributeSet;
	}

	/**
	 * Attaches a folder reference to this element.
	 *
	 * @param name the path of the folder
	 * @param id   the folder id
	 */
	@Override
	public final void attachNode(final FileName name, final ElementKey id)
	{
		if (this.attributeSet == null)
		{
			// The index is created on the first attach and dropped again by detachNode once empty,
			// so null means no folders.
			this.attributeSet = new FolderIndex(name, id);
		}
		else
		{
			this.attributeSet.addFolder(id, name);
		}
	}

	/**
	 * Removes a folder reference from this element.
	 *
	 * @param id the folder id
	 */
	@Override
	public final void detachNode(final ElementKey id)
	{
		if (this.attributeSet != null)
		{
			this.attributeSet.removeFolder(id);
			if (this.attributeSet.isEmpty())
			{
				// Keeps the rule that an empty index is stored as null, which is what getStorage
				// reports as none.
				this.attributeSet = null;
			}
		}
	}

	/**
	 * Returns the scope of this element.
	 *
	 * @return the scope
	 */
	public final TextRecord getScope()
	{
		return this.scope;
	}

	/**
	 * Assigns a scope to this element.
	 *
	 * @param scope the scope
	 */
	public final void setScope(final TextRecord scope)
	{
		this.scope = scope;
	}

	@Override
	public final void collectLinks(final Set<ElementKey> keys)
	{
		// NOP
	}

	public final LoginName getRoot()
	{
		return this.root;
	}

	public final void increment()
	{
		this.counter++;
	}

	public final int getCounter()
	{
		return this.counter;
	}

	public final void setBirthday(final long value)
	{
		this.birthday = value;
	}

	@Override
	public final LoginName getOwnerLogin()
	{
		return this.root;
	}

	public final void setProfileFlags(final byte flag)
	{
		this.profileFlags = flag;
	}

	public final void setCountry(final CountryCode match)
	{
		this.country = match;
	}

	@Override
	public final String getDisplayName()
	{
		return this.root.getLoginText();
	}

	@Override
	public final Link createRef()
	{
		return new Link(this.elementKey);
	}

	@Override
	public final boolean isRootElement()
	{
		return false;
	}

	@Override
	public final boolean isPublic()
	{
		return false;
	}

	@Override
	public final boolean isValid()
	{
		return false;
	}

	@Override
	public final Collection<ElementKey> collectMembers(final HashSet<ElementKey> keys)
	{
		// The only contribution is the first key added to the given set. The return value is null.
		keys.add(ElementKey.FIRST_KEY);
		return null;
	}

	@Override
	protected final ElementKey[] collectKeys(final MetaProvider ctx, final int length)
	{
		return this.collectKeys(length);
	}

	/**
	 * Returns an array of the given length whose first entry is this element's key.
	 *
	 * @param length the length of the returned array
	 */
	@Override
	public final ElementKey[] collectKeys(final int length)
	{
		// The length must be at least 1. Entries after the first are left null for the caller to
		// fill.
		final ElementKey[] ids = new ElementKey[length];
		ids[0] = this.elementKey;
		return ids;
	}

	/**
	 * This element is never restricted.
	 */
	@Override
	public final boolean isRestricted(final MetaProvider ctx)
	{
		return false;
	}

	/**
	 * Returns owner access if the session's own key is this element's key.
	 */
	@Override
	public final AccessLevel getAccessLevel()
	{
		return this.getSession().getSelfKey().equals(this.elementKey) ? AccessLevel.OWNER : AccessLevel.NONE;
	}

	@Override
	public final Record decrypt(final MetaProvider ctx) throws ConnectionError, EmptyRequestException
	{
		final GroupRoom content = this.getSessionInfo();

		// Check for session membership.
		if (!content.getUser().equals(this.elementKey))
		{
			// Reached when the room's user is not this element, which getRecord turns into a
			// placeholder record.
			throw new EmptyRequestException();
		}

		return content.getRecord(ctx);
	}

	/**
	 * Returns the keys of this element, or null if the session's own key
	 * is not this element's key.
	 */
	@Override
	public final Collection<ElementKey> getAllKeys()
	{
		return this.getSession().getSelfKey().equals(this.elementKey) ? super.getAllKeys() : null;
	}

	/**
	 * Returns the metadata for this element, never null. If it cannot be
	 * obtained, a placeholder record is returned.
	 */
	@Override
	public final Record getRecord(final MetaProvider ctx) throws ConnectionError
	{
		final Record metadata;
		try
		{
			// An empty request from the inherited lookup yields a ProviderRecord instead of an
			// exception.
			metadata = super.getRecord(ctx);
		}
		catch (final EmptyRequestException e)
		{
			return new ProviderRecord(this);
		}

		return metadata;
	}

	/**
	 * In addition to the inherited check, every user element attached to
	 * this element must be public.
	 */
	@Override
	public final void checkReadable(final MetaProvider ctx, final SymmetricKey selector, final MetaBase segmentResolver)
		throws WrappedCacheException, ElementException
	{
		// The inherited check runs first. The first user element that is not public then stops the
		// check with an exception.
		super.checkReadable(ctx, selector, segmentResolver);

		if (this.userElements != null)
		{
			for (final ElementKey id : this.userElements)
			{
				// Each user element is loaded under the pair of this element's key and its id, and
				// must be an EncryptedFolder.
				final KeyPair key = new KeyPair(this.elementKey, id);
				final EncryptedFolder element = (EncryptedFolder) this.getMetaProvider().load(null, key);
				if (!element.isPublic())
				{
					throw new WrappedCacheException(Messages.translate("Error.UserElement.Public", element));
				}
			}
		}
	}

	/**
	 * Returns a copy of the list of user element ids.
	 *
	 * @return the ids of the user elements, or an empty list if none
	 */
	public final ArrayList<ElementKey> copyUserElements()
	{
		return this.userElements == null
			? new ArrayList<ElementKey>(1)
			: (ArrayList<ElementKey>) this.userElements.clone();
	}

	/**
	 * Sets the list of user element ids; an empty list clears it.
	 *
	 * @param list a non-null list
	 */
	public final void setUserElements(final ArrayList<ElementKey> list)
	{
		// The list is stored as given, not copied, so later changes by the caller show through.
		// Empty is stored as null so that computeLength writes no field.
		this.userElements = list.size() == 0 ? null : list;
	}

	/**
	 * Returns true if the id is among the user elements.
	 */
	@Override
	public final boolean hasAccess(final ElementKey id)
	{
		// Works on a copy, so an absent list simply gives false.
		return this.copyUserElements().contains(id);
	}

	@Override
	public final boolean isFrozen()
	{
		final ClearanceManager clearances = this.getSession().getClearanceManager();
		// With a clearance manager the activator decides; without one the inherited rule applies.
		return clearances != null
			? this.activatorFor(clearances).isCurrent(this)
			: super.isFrozen();
	}

	/**
	 * Returns the activation handle, creating it through the session's
	 * activator registry on first use.
	 */
	private final RoleActivator activatorFor(final ClearanceManager port)
	{
		if (this.activation == null)
		{
			final SessionView session = this.getSession();
			if (session == null)
			{
				throw new NullPointerException("@robin " + this + " does not have a session!");
			}
			final ActivatorRegistry manager = session.getActivatorRegistry();
			if (manager == null)
			{
				throw new NullPointerException("@robin " + this + " does have " + session + " with no activation core");
			}
			// The port is used only here, on first creation. Later calls ignore it and rebind the
			// existing handle to this element.
			this.activation = (RoleActivator) manager.getOrCreateActivator(port, this);
		}
		else
		{
			this.activation.replaceClearance(this);
		}
		return this.activation;
	}

	/**
	 * Activates the listener through the clearance manager, or reports
	 * directly to the listener if the session has none.
	 */
	@Override
	public final void addListener(final MetaProvider ctx, final ClearanceListener listener)
	{
		final ClearanceManager clearances = this.getSession().getClearanceManager();

		if (clearances != null)
		{
			this.activatorFor(clearances).activate(this, listener);
		}
		else
		{
			// Without a clearance manager the listener gets an immediate update with false instead
			// of an activation.
			listener.onUpdate(this, false);
		}
	}

	/**
	 * Returns the transport of the group room, or null if the room's user
	 * is not this element's key.
	 */
	@Override
	public final SerializableSignature openEntryList()
	{
		// Unlike getParentNode, a non-matching user gives null instead of an exception.
		final GroupRoom content = this.getSessionInfo();

		// Check for session membership.
		return content.getUser().equals(this.elementKey) ? content.getTransport() : null;
	}

	@Override
	public final void setName(final FileName oldPath)
	{
		/* nop */
	}

	/**
	 * Returns the fixed byte codes of this element.
	 */
	@Override
	public final byte[] getChildTypes()
	{
		// A new array is built on each call, so callers may change it without affecting later
		// results.
		return new byte[]{0xF, 0x12, 0x10, 0x19, 0x1B, 0x1A};
	}

	/**
	 * Installs the state from the given group room.
	 */
	@Override
	@SneakyThrows(ElementException.class)
	public final void assignFrom(final Element element) throws ConnectionError
	{
		// The element must be a GroupRoom; anything else fails with ClassCastException.
		final GroupRoom target = (GroupRoom) element;

		if (target.getUser().equals(this.elementKey))
		{
			try
			{
				// Only a room whose user is this element supplies its settings directly. Otherwise
				// an incomplete element is filled from the fresh element.
				this.getMelveNex().loadFrom(this, target.getSettings());
			}
			catch (final SerializationException e)
			{
				// A failed commit is tolerated only if the element was already complete.
				assert this.isComplete();
			}
		}
		else if (!this.isComplete())
		{
			this.copyIfNotDecrypted(this.getMetaProvider().getMeta(this.getKeyPair()));
		}

		// Every path must leave the element complete.
		assert this.isComplete();
	}

	/**
	 * Copies state from an already readable element, otherwise from its source.
	 */
	@Override
	public final void copyIfNotDecrypted(final Element source) throws ConnectionError
	{
		if (source.isReadable())
		{
			try
			{
				// A readable source must itself be a SecureElement so its sync context can be
				// committed here.
				this.getMelveNex().loadFrom(this, ((SecureElement) source).getMelveNex());
			}
			catch (final SerializationException e)
			{
				assert this.isComplete();
			}
		}
		else
		{
			// Walks up the source chain until a readable element is found. The chain must contain
			// one.
			this.copyIfNotDecrypted(source.source);
		}
	}

	@Override
	public final SerializableSignature getRootNode() throws FacadeException
	{
		return getParentNode();
	}

	/**
	 * Returns the transport of the group room.
	 *
	 * @throws FacadeException if the room's user is not this element's key
	 */
	@Override
	public final SerializableSignature getParentNode() throws FacadeException
	{
		final GroupRoom content = this.getSessionInfo();
		if (!content.getUser().equals(this.elementKey))
		{
			throw new FacadeException();
		}
		return content.getTransport();
	}

	@Override
	public final byte getType3()
	{
		return 5;
	}

	@Override
	public final PublicKey getKeyInfo()
	{
		return this.typeInfo;
	}

	@Override
	@SneakyThrows(ElementException.class)
	public final void applyChange(final SymmetricKey valid) throws ConnectionError
	{
		this.copyIfNotDecrypted(this.getMetaProvider().getMeta(this.getKeyPair()));
	}

	/**
	 * @see #collectExtra(Set)
	 */
	@Override
	public final void collectRefs(final Set<KeyPair> refs)
	{
		this.collectExtra(refs);
	}

	@Override
	public final void collectExtra(final Set<KeyPair> refs)
	{
		refs.add(this.getKeyPair());
	}

	@Override
	public final FilePath createSnapshot(final MetaProvider ctx)
	{
		// The context is not used, which lets deliverTo pass null.
		return new FilePath(this.root);
	}

	/**
	 * Reports the standard path of this element to the listener.
	 *
	 * @param listener the listener to report to
	 */
	@Override
	public final void forwardTo(final ResultListener listener)
	{
		listener.onSuccess(this.createSnapshot(null));
	}

	/**
	 * Returns this element's key.
	 */
	@Override
	public final ElementKey getUser()
	{
		return this.elementKey;
	}

	/**
	 * Returns the node key of the session.
	 */
	@Override
	public final ElementKey getNodeKey()
	{
		return this.getSession().nodeKey();
	}

	/**
	 * Returns the session's own key.
	 */
	@Override
	public final ElementKey getSelfKey()
	{
		return this.getSession().getSelfKey();
	}

	@Override
	public final long resolveStamp(final MetaProvider ctx)
	{
		// This element reports a time of zero whatever the context.
		return 0L;
	}

	/**
	 * This element has no delivery point.
	 */
	@Override
	protected final Delivery createDelivery()
	{
		return null;
	}

	@Override
	public final void decryptIn(final MetaProvider ctx) throws ConnectionError
	{
		// Recover the group root.
		final GroupRoom content = this.getSessionInfo();
		if (content != null)
		{
			this.assignFrom(content);
		}
		else
		{
			// Without a group room there is nothing to take state from, so unlocking fails.
			throw new ConnectionError("there is no root element to unlock the this element", this);
		}
	}

	@Override
	public final void addListener(final ElementListener listener)
	{
		try
		{
			// The listener hears of the arrival only if validation passes; otherwise it gets the
			// error.
			this.validate();

			listener.elementArrived(this);
		}
		catch (final ElementException e)
		{
			listener.errorOccurred(e);
		}
	}

	@Override
	public final short getTypeId()
	{
		return 3;
	}

	public SecureElement()
	{
	}

	@Override
	public final int readFields(final ByteBuffer buf)
	{
		// The superclass fields are read first. The field count and tags below must match the
		// order and tags used by computeLength.
		int SIZE = super.readFields(buf);

		// The field count is a single signed byte, matching the byte casts in computeLength.
		final byte nF = buf.get();
		for (int i = 0; i < nF; i++)
		{
			final int _type = Serializer.readFieldType(buf);
			final int _tag = buf.getInt();

			// The position after the tag is passed to readExtraField for every field, known or
			// not.
			final int markpos = buf.position();

			switch (_tag)
			{
			case -275887980:
			{
				this.parentId = ElementKey.read(buf);
				break;
			}
			case 1330852282:
			{
				this.scope = TextRecord.read(buf);
				break;
			}
			case 3373707:
			{
				this.root = LoginName.read(buf);
				break;
			}
			case 957831062:
			{
				this.country = CountryCode.readFrom(buf);
				break;
			}
			case -1249512767:
			{
				this.profileFlags = Serializer.readByte(buf);
				break;
			}
			case -1794460371:
			{
				this.counter = Serializer.readInt(buf);
				break;
			}
			case 581992220:
			{
				final int entries = Serializer.readCount(buf);
				// A count of zero gives an empty list here, while setUserElements stores an empty
				// list as null.
				this.userElements = new ArrayList<ElementKey>(entries);
				for (int j = 0; j < entries; j++)
				{
					this.userElements.add(ElementKey.read(buf));
				}
				break;
			}
			case 1474622883:
			{
				this.assignedMembers = new ElementKey[Serializer.readCount(buf)];
				for (int j2 = 0; j2 < this.assignedMembers.length; j2++)
				{
					this.assignedMembers[j2] = ElementKey.read(buf);
				}
				break;
			}
			case 1975925418:
			{
				this.attributeSet = FolderIndex.read(buf);
				break;
			}
			case 1446899510:
			{
				this.typeInfo = PublicKey.decode(buf);
				break;
			}
			case -1209078547:
			{
				this.birthday = Serializer.readLong(buf);
				break;
			}
			case -485371922:
			{
				this.label3 = Serializer.readString(buf);
				break;
			}
			default:
			{
				// Tags not listed here are handed to addExtraField instead of failing the read.
				addExtraField(buf, _type, _tag, SIZE);
			}
			}

			readExtraField(buf, markpos, _type, _tag);
		}

		return SIZE + 1;
	}

	@Override
	public final int computeLength(final ByteBuffer base, final ByteBuffer extra)
	{
		// Fields are split between the base and the extra buffer,
		// each buffer keeps its own field count.
		int fc = 0;
		// Counts the fields written to the base buffer; fc and ckSum count those in the extra
		// buffer.
		int xc = 0;

		// The superclass writes its fields first in both buffers.
		int SIZE = super.computeLength(base, extra);
		// These positions are kept so the group headers can be written once the counts below are
		// known.
		int fieldsz0pos = writeLengthPlaceholder(base);
		int fielsz1pos = reserveLength(extra);
		int wpos;

		if (this.parentId != null)
		{
			wpos = writeHeaderPlaceholder(base, -275887980);
			this.parentId.write(base);
			patchLength(base, wpos);
			++xc;
		}

		if (this.assignedMembers != null)
		{
			wpos = writeHeaderPlaceholder(extra, 1474622883);
			Serializer.writeCount(this.assignedMembers.length, extra);
			for (final ElementKey key : this.assignedMembers)
				key.write(extra);
			patchLength(extra, wpos);
			++fc;
		}

		// Starts at fc plus one for the birthday field, which is always written next. For example,
		// with members, scope and no label, the extra count ends at 2 + 1 scope + 1 flags + 1
		// counter = 5.
		short ckSum = (byte) (fc + 1);
		wpos = writeHeaderPlaceholder(extra, -1209078547);
		Serializer.writeLong(this.birthday, extra);
		patchLength(extra, wpos);

		if (this.country != null)
		{
			wpos = writeHeaderPlaceholder(base, 957831062);
			this.country.writeTo(base);
			patchLength(base, wpos);
			++xc;
		}

		if (this.scope != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, 1330852282);
			this.scope.toBytes(extra);
			patchLength(extra, wpos);
		}

		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -1249512767);
			Serializer.writeByte(this.profileFlags, extra);
			patchLength(extra, wpos);
		}

		if (this.label3 != null)
		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -485371922);
			Serializer.writeString(this.label3, extra);
			patchLength(extra, wpos);
		}

		if (this.root != null)
		{
			xc++;
			wpos = writeHeaderPlaceholder(base, 3373707);
			this.root.toBytes(base);
			patchLength(base, wpos);
		}

		if (this.attributeSet != null)
		{
			xc++;
			wpos = writeHeaderPlaceholder(base, 1975925418);
			this.attributeSet.writeTo(base);
			patchLength(base, wpos);
		}

		if (this.userElements != null)
		{
			xc++;
			wpos = writeHeaderPlaceholder(base, 581992220);
			int size = this.userElements.size();
			Serializer.writeCount(size, base);
			for (final ElementKey p : this.userElements)
			{
				p.write(base);
				size--;
			}
			// Checks that the loop wrote exactly the number of entries given in the count.
			assert size == 0;
			patchLength(base, wpos);
		}

		if (this.typeInfo != null)
		{
			xc++;
			wpos = writeHeaderPlaceholder(base, 1446899510);
			this.typeInfo.writeTo(base);
			patchLength(base, wpos);
		}

		{
			ckSum++;
			wpos = writeHeaderPlaceholder(extra, -1794460371);
			Serializer.writeInt(this.counter, extra);
			patchLength(extra, wpos);
		}

		// Each count must equal the number of fields actually written to its buffer, or
		// readFields reads the wrong number back.
		writeFieldGroup(base, (byte) xc, fieldsz0pos, SIZE);
		writeFields(extra, (byte) ckSum, fielsz1pos, SIZE);

		return SIZE + 1;
	}
}
