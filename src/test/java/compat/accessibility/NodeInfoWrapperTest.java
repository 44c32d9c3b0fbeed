package compat.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NodeInfoWrapperTest {

	@Test
	public void callsReachTheWrappedNodeInfo() {
		AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
		NodeInfoWrapper wrapper = new NodeInfoWrapper(info);
		wrapper.setText("Holiday photos");
		wrapper.setChecked(true);
		wrapper.setMaxTextLength(16);
		assertEquals("Holiday photos", info.getText().toString());
		assertTrue(info.isChecked());
		assertEquals(16, info.getMaxTextLength());
	}

	@Test
	public void equalityFollowsTheWrappedObjectAndTwoNullWrappersAreEqual() {
		Object node = new Object();
		assertEquals(new NodeInfoWrapper(node), new NodeInfoWrapper(node));
		assertEquals(new NodeInfoWrapper(node).hashCode(), new NodeInfoWrapper(node).hashCode());
		assertNotEquals(new NodeInfoWrapper(node), new NodeInfoWrapper(new Object()));
		assertEquals(new NodeInfoWrapper(null), new NodeInfoWrapper(null));
		assertEquals(0, new NodeInfoWrapper(null).hashCode());
		assertFalse(new NodeInfoWrapper(null).equals(new NodeInfoWrapper(node)));
	}

	@Test
	public void theLegacyDelegateIgnoresEveryCall() {
		InfoLegacyImpl legacy = new InfoLegacyImpl();
		AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain();
		legacy.setText(info, "ignored");
		legacy.setChecked(info, true);
		assertEquals(null, info.getText());
		assertFalse(info.isChecked());
	}
}
