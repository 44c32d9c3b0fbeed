package resolver;

import app.access.KeyPair;
import app.entity.Element;
import app.item.LazyItem;
import app.item.RootContainer;
import app.node.ClientContext;
import clearance2.GroupRoom;
import errors.ElementException;
import events2.ElementEvent;
import events2.EventCallback;
import providers.ElementProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Gives each element key of a context one item: the item made by the provider registered for the
 * key's element type, kept while anyone holds it. The root container stands for the header. As the
 * session's primary event callback it hands each element event to the item of its key.
 */
public final class ElementResolver implements EventCallback {

	private final ClientContext context;
	private final RootContainer root;
	private final HashMap<Byte, ElementProvider> providers = new HashMap<Byte, ElementProvider>();
	private final HashMap<KeyPair, WeakReference<LazyItem>> items = new HashMap<KeyPair, WeakReference<LazyItem>>();

	public ElementResolver(ClientContext context, GroupRoom header) {
		this.context = context;
		this.root = new RootContainer(context, header);
		items.put(header.hasKeyId(), new WeakReference<LazyItem>(root));
		// The items of a user's tree (folders, files, the user's own element...); a login adds more.
		register(new app.item.ElementFactory(context));
	}

	public final RootContainer getRoot() {
		return root;
	}

	/** Makes provider the maker of items for each type it lists; a later provider replaces an earlier one. */
	public final synchronized void register(ElementProvider provider) {
		for (byte type : provider.getSupportedTypes()) {
			providers.put(type, provider);
		}
	}

	/** The item of the element with this key, made on the first call. */
	public final synchronized LazyItem resolve(KeyPair key) {
		WeakReference<LazyItem> ref = items.get(key);
		LazyItem item = ref == null ? null : ref.get();
		if (item == null) {
			ElementProvider provider = providers.get(key.getType());
			if (provider == null) {
				throw new IllegalStateException("No provider for element type " + key.getType() + " of " + key + " in " + context);
			}
			item = provider.createElement(key);
			items.put(key, new WeakReference<LazyItem>(item));
		}
		return item;
	}

	/**
	 * The event reaches the item of its element, if one is held (no item is made for it): an error
	 * as the item's requests report one, a new version as they deliver it (an older one than the
	 * item's is dropped), any other state as it is. So does a change of one of the element's parts
	 * (the event's data, as a folder's JournaledChildren tells of its children): the item may hold
	 * the folder's version already (LazyItem.getElement takes the newest), and its lists must hear.
	 */
	@Override
	public final void onEvent(ElementEvent event) {
		WeakReference<LazyItem> ref;
		synchronized (this) {
			ref = items.get(event.getElementId());
		}
		LazyItem item = ref == null ? null : ref.get();
		if (item == null) {
			return;
		}
		if (event.getItem() == null) {
			item.errorOccurred((ElementException) event.getData());
		} else if (event.getState() == app.access.ElementEvent.GENERAL && !(event.getData() instanceof Element)) {
			item.elementUpdated(event.getItem());
		} else {
			item.onElementEvent(event.getItem(), event.getState(), event.getData());
		}
	}
}
