/*
 * Maps a reference's numeric type code to the LazyItem subclass that represents it, giving every
 * item it builds the same ClientContext. It also reports the set of codes it handles. A code
 * without a case throws instead of returning null.
 */
package app.item;

import app.access.KeyPair;
import app.node.ClientContext;
import protocol.BaseRuntimeException;
import providers.ElementProvider;

public final class ElementFactory implements ElementProvider {
	private ClientContext context;

	public ElementFactory(ClientContext context) {
		this.context = context;
	}

	public final LazyItem createElement(KeyPair reference) {
		// Several codes share a class: 12, 13 and 36 give OwnedNode, 16 and 17 give GroupItem, and
		// 70 and 71 give ContainerNode.
		switch (reference.getType()) {
			case 2:
				return new LegacyItemListener(context, reference);
			case 11:
				return new Workspace(context, reference);
			case 12:
			case 13:
			case 36:
				return new OwnedNode(context, reference);
			case 14:
				return new SharedElement(context, reference);
			case 15:
				return new ShareableNode(context, reference);
			case 16:
			case 17:
				return new GroupItem(context, reference);
			case 18:
				return new PreviewItem(context, reference);
			case 20:
				return new NameElement(context, reference);
			case 23:
				return new FolderElement(context, reference);
			case 25:
				return new LocalNode(context, reference);
			case 26:
				return new WritableElement(context, reference);
			case 27:
				return new RecycleBin(context, reference);
			case 29:
				// ReaderElement takes its two arguments in the reverse order from every other
				// constructor here.
				return new ReaderElement(reference, context);
			case 35:
				return new ResourceElement(context, reference);
			case 70:
			case 71:
				return new ContainerNode(context, reference);
			case 76:
				return new FileElement(context, reference);
			default:
				// The message includes the whole reference, not only its type code.
				throw new BaseRuntimeException("Unsupported Element Type: " + reference);
		}
		
	}

	public final byte[] getSupportedTypes() {
		// Holds the same twenty codes as the switch cases, in a different order, so a new case
		// needs a matching entry here.
		return (new byte[] {23, 15, 16, 17, 25, 29, 27, 18, 11, 12, 13, 14, 36, 76, 71, 70, 20, 2, 35, 26});
	}
}
