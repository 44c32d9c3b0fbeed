package edgeeffect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EdgeEffectCompatTest {

	@Test
	public void frameworkEffectStartsFinishedAndAPullAlwaysReportsTrue() {
		Context context = RuntimeEnvironment.getApplication();
		EdgeEffectCompat effect = new EdgeEffectCompat(context);
		effect.setSize(100, 100);
		assertTrue(effect.isFinished());
		assertTrue(effect.onPull(0.5f));
		effect.finish();
		assertTrue(effect.isFinished());
	}

	@Test
	public void stubBelowIceCreamSandwichHoldsNothingAndIsAlwaysFinished() {
		EdgeEffectStub stub = new EdgeEffectStub();
		Object handle = stub.create(RuntimeEnvironment.getApplication());
		assertNull(handle);
		assertTrue(stub.isFinished(handle));
		assertFalse(stub.onPull(handle, 0.5f));
		assertFalse(stub.onRelease(handle));
		assertFalse(stub.draw(handle, new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))));
		assertTrue(stub.isFinished(handle));
	}
}
