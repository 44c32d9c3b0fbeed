package com.lanladex.android.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lanladex.android.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** "Buy more storage" on the settings of a signed-in user opens the shop for the account's name. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseStorageTest extends AppDriver.Started {

	@Test
	public void buyStorageOpensTheShopForTheAccount() throws Exception {
		AndroidPreferences settings = ScreenLockTest.openSettings(app, "dave");
		Intent shop = ScreenLockTest.tap(settings, "setting_storage_buy");
		assertEquals(Intent.ACTION_VIEW, shop.getAction());
		assertEquals("dave", shop.getData().getQueryParameter("account"));
	}
}
