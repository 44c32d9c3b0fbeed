package com.lanladex.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import app.device2.DeviceCacheOp;
import app.device3.RoofService;
import app.event2.EventType;
import account.AccountSession;
import com.lanladex.android.AppDriver;
import com.lanladex.android.R;
import com.lanladex.android.dialog.RenameDialog;
import com.lanladex.android.service.jobs.uploads.UploadState;
import com.lanladex.android.streaming.MediaJobsTest;
import com.lanladex.android.view.FileListItem;
import com.lanladex.device.DeviceId;
import device.DeviceInfo2;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.device.DeviceStandIn;
import standin.storage.DeviceKinds;

/**
 * The storage device's jobs from the app's start, as a new user would, against the storage and
 * device stand-ins. The device's own set-up (outside the app) first claims one device for the
 * account; a second device on the network is not claimed.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends AppDriver.Started {

	private static final String PASSWORD = "Correct horse 1";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private DeviceStandIn claimed;
	private DeviceStandIn other;

	@Before
	public void startDevices() throws Exception {
		claimed = device("Public");
		other = device("Other");
	}

	@After
	public void stopDevices() throws Exception {
		claimed.stop();
		other.stop();
	}

	/** A device on a random 127.x.y.z whose volume holds the share Public with hello.txt. */
	private DeviceStandIn device(String name) throws Exception {
		Random r = new Random();
		InetAddress address = InetAddress.getByAddress(new byte[] { 127, (byte) (1 + r.nextInt(254)),
				(byte) (1 + r.nextInt(254)), (byte) (1 + r.nextInt(254)) });
		Files.write(tmp.newFolder(name, "Public").toPath().resolve("hello.txt"), ("hello from " + name).getBytes("UTF-8"));
		DeviceStandIn d = new DeviceStandIn(new DeviceId(0, r.nextLong() & 0xffffffffffffL | 1, r.nextLong() & 0xffffffffL),
				name, new File(tmp.getRoot(), name), address);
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
		DeviceInfo2 info = new DeviceInfo2(device.getDeviceId());
		info.setDeviceName(device.getDeviceId().toString());
		info.setEnabled(true);
		DeviceCacheOp op = new DeviceCacheOp(((AccountSession) roof.getDevicesNode().getChild(8000)).getItemPath(), info);
		op.execute();
		op.awaitFinished();
	}

	/**
	 * A new user signs in, the device's set-up claims one device, then from a new start signed in:
	 * the dashboard, once its devices button shows, and the devices list.
	 */
	private FragmentedListActivity devices() throws Exception {
		assertNull(app.createAccount("nasowner", "nasowner@example.com", PASSWORD));
		app.dashboard("nasowner", PASSWORD);
		claim(claimed);
		app.restart();
		app.dashboard(null, PASSWORD);
		app.idleUntil(() -> app.screen().findViewById(R.id.home_btn_devices).getVisibility() == View.VISIBLE, 30_000);
		app.tap(R.id.home_btn_devices);
		assertNull(app.await(FragmentedListActivity.class));
		return (FragmentedListActivity) app.screen();
	}

	@Test
	public void theDevicesButtonListsTheClaimedDeviceAlone() throws Exception {
		awaitRows(devices(), Arrays.asList("Public (local)"));
	}

	/** Refreshing the devices list leaves one device row listening for network changes: the rows it replaced let go. */
	@Test
	public void aRefreshedDevicesListKeepsOneDeviceRowListening() throws Exception {
		FragmentedListActivity list = devices();
		awaitRows(list, Arrays.asList("Public (local)"));
		Object shown = list.listFragment.getAdapter().getItem(0);
		Shadows.shadowOf(list).clickMenuItem(R.id.menu_refresh);
		app.idleUntil(() -> list.listFragment.getAdapter().getCount() == 1 && list.listFragment.getAdapter().getItem(0) != shown, 30_000);
		Map<EventType, List<?>> listeners = ReflectionHelpers.getField(app.service().getApp().getEventManager(), "listeners");
		assertEquals(1, listeners.get(EventType.NETWORK_CONNECTED).stream().filter(l -> l instanceof FileListItem).count());
	}

	@Test
	public void theDeviceShowsItsShareAndAFileOpensWithTheFoldersBytes() throws Exception {
		FragmentedListActivity share = share("Public (local)");
		AppDriver.install("text", Intent.ACTION_VIEW, "text/plain");
		new TransferSteps(app).tapRow(share, "hello.txt");
		app.idleUntil(() -> app.asked != null, 30_000);
		assertEquals("hello from Public", new String(Files.readAllBytes(new File(app.asked.intent.getData().getPath()).toPath()), "UTF-8"));
		assertEquals("hello.txt", new File(app.asked.intent.getData().getPath()).getName());
	}

	@Test
	public void aFolderCreatedOnTheDeviceIsInItsFolder() throws Exception {
		FragmentedListActivity share = share("Public (local)");
		app.newFolder("Photos");
		awaitRows(share, Arrays.asList("Photos", "hello.txt"));
		assertTrue(new File(tmp.getRoot(), "Public/Public/Photos").isDirectory());
	}

	@Test
	public void aFileUploadedToTheDeviceIsInItsFolder() throws Exception {
		FragmentedListActivity share = share("Public (local)");
		File f = TransferSteps.file("notes.bin", 100_000);
		TransferSteps steps = new TransferSteps(app);
		steps.upload(f);
		awaitRows(share, Arrays.asList("hello.txt", "notes.bin"));
		assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "Public/Public/notes.bin").toPath()));
		steps.awaitJobs(UploadState.DONE, 1);
	}

	@Test
	public void aFileRenamedOnTheDeviceHasItsNewNameInItsFolder() throws Exception {
		FragmentedListActivity share = share("Public (local)");
		new TransferSteps(app).contextMenu(TransferSteps.list(share), TransferSteps.rows(share).indexOf("hello.txt"), R.string.menu_list_rename);
		app.await(RenameDialog.class);
		app.enter(R.id.newitemname, "greeting.txt");
		awaitRows(share, Arrays.asList("greeting.txt"));
		assertEquals(Arrays.asList("greeting.txt"), Arrays.asList(new File(tmp.getRoot(), "Public/Public").list()));
	}

	@Test
	public void aFileDeletedOnTheDeviceLeavesItsFolder() throws Exception {
		FragmentedListActivity share = share("Public (local)");
		new TransferSteps(app).contextMenu(TransferSteps.list(share), TransferSteps.rows(share).indexOf("hello.txt"), R.string.menu_list_delete);
		app.confirmDialog();
		awaitRows(share, Arrays.asList());
		assertEquals(Arrays.asList(), Arrays.asList(new File(tmp.getRoot(), "Public/Public").list()));
	}

	/** A tapped image on the device opens the slideshow, which reads the file whole and shows it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anImageOnTheDeviceShowsInTheSlideshow() throws Exception {
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Public/Public/red.png"))) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AppDriver.install("pictures", Intent.ACTION_VIEW, "image/*");
		new TransferSteps(app).tapRow(share("Public (local)"), "red.png");
		assertNull(app.await(SlideshowActivity.class));
		Gallery gallery = (Gallery) ((ViewGroup) app.screen().findViewById(android.R.id.content)).getChildAt(0);
		app.idleUntil(() -> {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return MediaJobsTest.color(gallery) == Color.RED;
		}, 30_000);
		assertEquals(Color.RED, MediaJobsTest.color(gallery));
	}

	@Test
	public void withoutDiscoveryRemoteAccessReachesTheSameFiles() throws Exception {
		claimed.setDiscoverable(false);
		share("Public");
	}

	/** The claimed device opened from the devices list (its row has this title), then its share Public. */
	private FragmentedListActivity share(String device) throws Exception {
		TransferSteps steps = new TransferSteps(app);
		FragmentedListActivity list = devices();
		awaitRows(list, Arrays.asList(device));
		steps.open(list, device);
		list = (FragmentedListActivity) app.screen();
		awaitRows(list, Arrays.asList("Public"));
		steps.open(list, "Public");
		FragmentedListActivity share = (FragmentedListActivity) app.screen();
		app.idleUntil(() -> TransferSteps.rows(share).contains("hello.txt"), 30_000);
		return share;
	}

	/** Idles until the list shows these rows (in any order), or fails after a while. */
	private void awaitRows(FragmentedListActivity list, List<String> expected) throws Exception {
		app.idleUntil(() -> new HashSet<>(TransferSteps.rows(list)).equals(new HashSet<>(expected)), 30_000);
		assertEquals(new HashSet<>(expected), new HashSet<>(TransferSteps.rows(list)));
	}
}
