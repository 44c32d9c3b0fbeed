package com.lanladex.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import com.lanladex.android.service.LanladexService;
import com.lanladex.device.DeviceId;
import standin.device.DeviceStandIn;
import standin.storage.DeviceKinds;
import standin.storage.StorageStandIn;


/**
 * The start command (README): the storage-service stand-in is started on 127.0.0.1 and the app's
 * settings point at it, the storage device stand-in beside it; then, under Robolectric, the manifest's Application is created, the
 * launcher activity is started from the manifest's launcher intent, and the screen that then shows
 * is printed (its activity, the texts and states of its views) and saved as target/screen.png.
 * Not a test: surefire runs it only when named (-Dtest=ShowScreen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {

	@Test
	public void start() throws Exception {
		StorageStandIn server = new StorageStandIn("127.0.0.1").start();
		System.setProperty("lanladex.server.proxy", server.getAddress());
		System.setProperty("lanladex.server.proxy.allowedport", String.valueOf(StorageStandIn.PORT));
		System.setProperty("lanladex.server.certificate", StorageStandIn.certificate());
		System.setProperty("lanladex.serverAddresses.blockproxy", "testnet1/" + server.getAddress());
		// the storage device beside it: its volume target/device, with the share Public (unclaimed
		// until the device's own set-up claims it for the account, as DeviceJobsTest does)
		File volume = new File("target/device");
		new File(volume, "Public").mkdirs();
		java.util.Random r = new java.util.Random();
		DeviceStandIn device = new DeviceStandIn(new DeviceId(0, r.nextLong() & 0xffffffffffffL | 1, r.nextLong() & 0xffffffffL),
				"NAS", volume, java.net.InetAddress.getByName(server.getAddress()));
		device.setIssuerKey(DeviceKinds.issuer());
		device.start();
		System.out.println("device stand-in: " + device.getDeviceId() + " on " + server.getAddress());
		java.nio.ByteBuffer cacheKey = app.security.SymmetricKey.createDefault().serialize();
		System.setProperty("lanladex.cache.key", app.codec2.Formats.bytesToHex(java.util.Arrays.copyOf(cacheKey.array(), cacheKey.limit())));
		android.app.Application app = RuntimeEnvironment.getApplication();
		System.out.println("application: " + app.getClass().getName());
		// BaseActivity binds LanladexService; the host hands it the service's binder.
		Intent bind = new Intent(app, LanladexService.class);
		LanladexService service = Robolectric.buildService(LanladexService.class, bind).create().get();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, LanladexService.class), service.onBind(bind));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		Intent start = new Intent(launcher).setClassName(app, found.get(0).activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), start).setup().get();
		ShadowLooper.idleMainLooper();
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing() && next != null) {
			System.out.println(activity.getClass().getName() + " finished and started " + next.getComponent().getClassName());
			ActivityController<? extends Activity> c = Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
			activity = c.setup().get();
			ShadowLooper.idleMainLooper();
		}
		System.out.println("screen: " + activity.getClass().getName());
		View root = activity.getWindow().getDecorView();
		print(root, "  ");
		Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(shot));
		File out = new File("target/screen.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("saved " + out.getAbsolutePath());
	}

	private static void print(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				line.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(v.getId());
			}
		}
		if (v instanceof TextView) {
			line.append(" \"").append(((TextView) v).getText()).append('"');
		}
		if (v instanceof CompoundButton) {
			line.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
		}
		if (!v.isEnabled()) {
			line.append(" disabled");
		}
		if (v instanceof TextView || v.getId() != View.NO_ID) {
			System.out.println(line);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
