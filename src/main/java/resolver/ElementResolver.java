package resolver;

import app.access.KeyPair;
import app.item.LazyItem;
import app.item.RootContainer;
import app.node.ClientContext;
import clearance2.GroupRoom;
import providers.ElementProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Gives each element key of a context one item: the item made by the provider registered for the
 * key's element type, kept while anyone holds it. The root container stands for the header.
 */
public final class ElementResolver {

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
}
