package camera;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the device has a camera, which camera uploads need.
 */
public final class CameraSupport {

	private CameraSupport() {
	}

	public static boolean isSupported(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
	}
}
