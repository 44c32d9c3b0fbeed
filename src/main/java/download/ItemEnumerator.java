package download;

import app.wrapper.ItemWrapper;

import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Hands out the items in list order while loading up to 100 items ahead. Returned slots are set to
 * null so the array stops referencing them.
 */
public final class ItemEnumerator implements Enumeration {
	
	private final ItemWrapper[] items;
	// All items with index<batchEnd have been returned
	private int batchEnd;
	// All items with index<prefetched have been prefetched
	private int prefetched;
	
	public ItemEnumerator(List<ItemWrapper> itemList) {
		this.items = new ItemWrapper[itemList.size()];
		for(int i=0; i<items.length; i++) {
			ItemWrapper item = itemList.get(i);
			// Items without a wrapped item are replaced by a copy
			this.items[i] = item.getWrappedItem()==null ? item.cloneItem() : item;
			assert this.items[i]!=null;
		}
		this.batchEnd = 0;
		this.prefetched = 0;
		// The first element is fetched at construction, so hasMoreElements only has to test
		// nextItem.
		nextItem = advance();
	}
	
	private ItemWrapper advance() {
		// Load up to 100 items ahead
		int end = Math.min(items.length, batchEnd+100);
		while(prefetched<end) {
			items[prefetched].getOrLoadItem();
			prefetched++;
		}
		
		ItemWrapper result = null;
		while(result==null && batchEnd<items.length) {
			result = items[batchEnd];
			items[batchEnd] = null;
			batchEnd++;
		}
		return result;
	}
	
	@Override
	public final boolean hasMoreElements() {
		return nextItem!=null;
	}
	
	@Override
	public final Object nextElement() {
		return takeNext();
	}
	
	/**
	 * The finally block advances even when the element is returned. At the end advance keeps
	 * yielding null, so later calls throw again.
	 */
	public final ItemWrapper takeNext() {
		try {
			if(nextItem==null) {
				throw new NoSuchElementException();
			}
			return nextItem;
		} finally {
			nextItem = advance();
		}
	}
	
	private ItemWrapper nextItem;
	
}
