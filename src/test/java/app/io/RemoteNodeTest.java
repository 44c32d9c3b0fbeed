package app.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import app.access.ElementEvent;
import app.access.ElementKey;
import app.access.KeyPair;
import app.error.FlaggedException;
import app.item.PreviewItem;
import com.lanladex.device.DeviceId;
import com.lanladex.roof.fileio.FileIO;
import keystore.RoofItemKey;
import torrent.Torrent;

public class RemoteNodeTest {

	@Test
	public void aWatchedListenerHearsOnlyTheItemsNextEvent() {
		PreviewItem item = new PreviewItem(null, new KeyPair(new ElementKey(1, 1, (byte) 11), new ElementKey(1, 2, (byte) 18)));
		List<ElementEvent> heard = new ArrayList<ElementEvent>();
		RemoteNode watched = RemoteNode.wrapNode(item);
		watched.setListener((node, event, arg) -> heard.add(event));

		item.fireEvent(ElementEvent.GENERAL, null);
		item.fireEvent(ElementEvent.GENERAL, null);
		assertEquals(1, heard.size());
		// The node holds the listener's wrapper; the item holds it only weakly.
		Reference.reachabilityFence(watched);
	}

	@Test
	public void aDeviceFileWhoseAttributesAreNotLoadedHasNoModifiedTimeYet() {
		RoofItemKey share = RoofItemKey.ofPath(new DeviceId(0, 1, 1), "Public");
		Torrent file = new RoofFile(new FileIO(), null, RoofItemKey.withExtra(share, "hello.txt", (byte) 18), share, null);
		try {
			file.getModifiedTime();
			fail();
		} catch (FlaggedException expected) {
		}
	}
}
