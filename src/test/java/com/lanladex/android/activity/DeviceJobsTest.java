package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.device2.DeviceCacheOp;
import app.device3.RoofService;
import app.error.FlaggedException;
import account.AccountSession;
import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.device.DeviceId;
import device.DeviceInfo2;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.device.DeviceStandIn;
import standin.storage.DeviceKinds;

/**
 * The storage device's jobs from the app's start, as a new user would, against the storage and
 * device stand-ins. The device's own set-up (outside the app) first claims one device for the
 * account; a second device on the network is not claimed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	private static final String PASSWORD = "Correct horse 1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppDriver app;
	private DeviceStandIn claimed;
	private DeviceStandIn other;

	@Before
	public void start() throws Exception {
		app = AppDriver.start();
		claimed = device("Public");
		other = device("Other");
	}

	@After
	public void stop() throws Exception {
		claimed.stop();
		other.stop();
		app.stop();
	}

	/** A device on a random 127.x.y.z whose folder holds hello.txt. */
	private DeviceStandIn device(String name) throws Exception {
		Random r = new Random();
		InetAddress address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + r.nextInt(254)),
				(byte) (1 + r.nextInt(254)), (byte) (1 + r.nextInt(254)) });
		File folder = tmp.newFolder(name);
		Files.write(new File(folder, "hello.txt").toPath(), ("hello from " + name).getBytes("UTF-8"));
		DeviceStandIn d = new DeviceStandIn(new DeviceId(0, r.nextLong() & 0xffffffffffffL | 1, r.nextLong() & 0xffffffffL),
				name, folder, address);
		d.setIssuerKey(DeviceKinds.issuer());
		return d.start();
	}

	/**
	 * The device's own set-up, signed in as the user: it registers the user's device certificate
	 * (the account's devices element), then puts the device into the account's claimed list.
	 */
	private void claim(DeviceStandIn device) throws Exception {
		RoofService roof = new RoofService();
		roof.setModel(app.service().getAccount());
		roof.fetchDevices();
		app.restart();
		dashboard(null);
		roof.setModel(app.service().getAccount());
		DeviceInfo2 info = new DeviceInfo2(device.getDeviceId());
		info.setDeviceName(device.getDeviceId().toString());
		info.setEnabled(true);
		DeviceCacheOp op = new DeviceCacheOp(((AccountSession) roof.getDevicesNode().getChild(8000)).getItemPath(), info);
		op.execute();
		op.awaitFinished();
	}

	/** Signs in (or, for null, waits for the auto sign-in) past the dashboard's first-start questions. */
	private void dashboard(String user) throws Exception {
		String shown = user == null ? app.await(DashboardActivity.class) : app.signIn(user, PASSWORD);
		while (shown != null) {
			// the changelog (OK), then the camera upload question (no)
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			View no = d.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (no != null && no.getVisibility() == View.VISIBLE) {
				no.performClick();
			} else {
				app.confirmDialog();
			}
			shown = app.await(DashboardActivity.class);
		}
	}

	/** From a new start signed in: the dashboard, once its devices button shows, and the devices list. */
	private FragmentedListActivity devices() throws Exception {
		app.restart();
		dashboard(null);
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
				&& app.screen().findViewById(R.id.home_btn_devices).getVisibility() != View.VISIBLE;) {
			app.await(DashboardActivity.class);
			Thread.sleep(20);
		}
		app.tap(R.id.home_btn_devices);
		assertNull(app.await(FragmentedListActivity.class));
		return (FragmentedListActivity) app.screen();
	}

	@Test
	public void theDevicesButtonListsTheClaimedDeviceAlone() throws Exception {
		assertNull(app.createAccount("nasowner", "nasowner@example.com", PASSWORD));
		dashboard("nasowner");
		claim(claimed);
		awaitRows(devices(), Arrays.asList("Public (local)"));
	}

	/** Idles until the list shows these rows, or fails after a while. */
	private void awaitRows(FragmentedListActivity list, List<String> expected) throws Exception {
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !rows(list).equals(expected);) {
			app.await(app.screen().getClass());
			Thread.sleep(20);
		}
		assertEquals(expected, rows(list));
	}

	/** The first lines of the list's rows, as the screen shows them. */
	private static List<String> rows(FragmentedListActivity list) {
		List<String> names = new ArrayList<>();
		ListAdapter a = list.listFragment.getListAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, list.listFragment.getListView());
			names.add(((TextView) row.findViewById(R.id.firstLine)).getText().toString());
		}
		return names;
	}
}
