/*
 * Covers small helpers. One test checks that a built notification carries its icon, ticker, title,
 * text and content intent. Another checks that recycling a view tree recycles every bitmap and
 * detaches the drawables. Others check which storage root StorageFinder reports for each external
 * storage state, and that UnitUtils converts within a unit family both ways and rejects pairs from
 * different families.
 */
package com.torvivio.lib.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvivio.lib.common.util.UnitUtils.Unit;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void notificationCarriesIconTickerTextsAndIntent() {
		// FLAG_IMMUTABLE is passed because newer platform versions reject a PendingIntent with no
		// mutability flag.
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent("open"),
				PendingIntent.FLAG_IMMUTABLE);
		Notification n = NotificationUtils.buildNotification(context, android.R.drawable.ic_dialog_info,
				null, "ticker", "title", "text", intent);
		assertEquals(android.R.drawable.ic_dialog_info, n.getSmallIcon().getResId());
		assertEquals("ticker", n.tickerText.toString());
		assertEquals("title", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The very same PendingIntent object is expected, not a copy.
		assertSame(intent, n.contentIntent);
	}

	private BitmapDrawable drawable() {
		// Each drawable gets its own 4x4 bitmap, so each one's recycled state is checked
		// separately.
		return new BitmapDrawable(context.getResources(),
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	@Test
	public void recycleClearsEveryBitmapInTheTree() {
		LinearLayout root = new LinearLayout(context);
		BitmapDrawable background = drawable();
		root.setBackground(background);
		FrameLayout group = new FrameLayout(context);
		ImageView image = new ImageView(context);
		BitmapDrawable picture = drawable();
		image.setImageDrawable(picture);
		BitmapDrawable imageBackground = drawable();
		image.setBackground(imageBackground);
		group.addView(image);
		// The ImageView sits two levels below the root, so recycle must descend into nested groups
		// and handle both backgrounds and image drawables.
		root.addView(group);

		RecycleUtils.recycle(root);
		assertTrue(background.getBitmap().isRecycled());
		assertTrue(picture.getBitmap().isRecycled());
		assertTrue(imageBackground.getBitmap().isRecycled());
		// Besides the bitmaps being recycled, the drawables are expected to be removed from the
		// views.
		assertNull(root.getBackground());
		assertNull(image.getDrawable());
		assertNull(image.getBackground());
	}

	@Test
	public void storageRootsFollowExternalStorageKind() {
		File sdcard = Environment.getExternalStorageDirectory();
		// Created so the directory the shadow reports actually exists.
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setIsExternalStorageEmulated(true);
		// Mounted and emulated storage counts as the internal root, and no external root is
		// reported.
		assertEquals(sdcard, StorageFinder.getInternalStorageRoot());
		assertNull(StorageFinder.getExternalStorageRoot());

		// Mounted, not emulated and removable storage counts as the external root instead.
		ShadowEnvironment.setIsExternalStorageEmulated(false);
		ShadowEnvironment.setExternalStorageRemovable(sdcard, true);
		assertEquals(sdcard, StorageFinder.getExternalStorageRoot());
		assertNull(StorageFinder.getInternalStorageRoot());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Unmounted storage gives no root of either kind, whatever the other flags are.
		assertNull(StorageFinder.getExternalStorageRoot());
		assertNull(StorageFinder.getInternalStorageRoot());
	}

	@Test
	public void convertsEachFamilyBothWays() {
		// Each row {a, ua, b, ub} says a ua equals b ub and is checked in both directions.
		// Temperature rows hold offsets as well as factors: 0 °C is 273.15 K, and 273.15 K is 32
		// °F. Fuel rows mix ratios and inverses: 20 kpl gives 100 / 20 = 5 L/100km, and 10 mpg
		// gives 23.5215 L/100km.
		Object[][] pairs = {
			{ 1000d, Unit.meter, 1d, Unit.kilometer }, { 1d, Unit.meter, 3.28084, Unit.feet },
			{ 1d, Unit.mile, 1609.344, Unit.meter }, { 1d, Unit.mile, 5280d, Unit.feet },
			{ 1d, Unit.kilometer, 0.621371, Unit.mile }, { 1d, Unit.kilometer, 3280.84, Unit.feet },
			{ 1d, Unit.kilogram, 2.204623, Unit.pound }, { 1d, Unit.pound, 16d, Unit.ounce },
			{ 100d, Unit.gram, 3.5274, Unit.ounce }, { 1d, Unit.pound, 453.59237, Unit.gram },
			{ 1d, Unit.kilogram, 35.274, Unit.ounce }, { 1000d, Unit.gram, 1d, Unit.kilogram },
			{ 1000d, Unit.cc, 1d, Unit.liter }, { 1d, Unit.gallon, 3.785411, Unit.liter },
			{ 1d, Unit.imperial_gallon, 4.54609, Unit.liter }, { 1d, Unit.gallon, 0.832674, Unit.imperial_gallon },
			{ 1d, Unit.gallon, 3785.411, Unit.cc }, { 1d, Unit.imperial_gallon, 4546.09, Unit.cc },
			{ 0d, Unit.celsius, 273.15, Unit.kelvin }, { 100d, Unit.celsius, 212d, Unit.fahrenheit },
			{ 273.15, Unit.kelvin, 32d, Unit.fahrenheit },
			{ 1d, Unit.bar, 100000d, Unit.pascal }, { 1d, Unit.bar, 100d, Unit.kilopascal },
			{ 1d, Unit.psi, 6894.757, Unit.pascal }, { 1d, Unit.psi, 6.894757, Unit.kilopascal },
			{ 1d, Unit.bar, 14.50377, Unit.psi }, { 1d, Unit.kilopascal, 1000d, Unit.pascal },
			{ 100d, Unit.kph, 62.1371, Unit.mph },
			{ 10d, Unit.kpl, 23.5215, Unit.mpg }, { 10d, Unit.kpl, 28.2481, Unit.imperial_mpg },
			{ 20d, Unit.kpl, 5d, Unit.liters_per_100km }, { 30d, Unit.mpg, 36.02844, Unit.imperial_mpg },
			{ 10d, Unit.mpg, 23.5215, Unit.liters_per_100km },
			{ 10d, Unit.imperial_mpg, 28.2481, Unit.liters_per_100km },
		};
		for (Object[] p : pairs) {
			double a = (Double) p[0], b = (Double) p[2];
			Unit ua = (Unit) p[1], ub = (Unit) p[3];
			// The tolerance is 1e-4 times the larger of 1 and the expected value. For example,
			// 3280.84 feet allows about ±0.33, while values at or below 1 allow ±1e-4.
			assertEquals(ua.name() + "->" + ub.name(), b, UnitUtils.convert(a, ua, ub), 1e-4 * Math.max(1, b));
			assertEquals(ub.name() + "->" + ua.name(), a, UnitUtils.convert(b, ub, ua), 1e-4 * Math.max(1, a));
		}
		// Exact results are expected: 128 fluid ounces per US gallon and 160 per imperial gallon,
		// each gallon counted in its own fluid ounces.
		assertEquals(128d, UnitUtils.convert(1, Unit.gallon, Unit.fluid_ounce), 0);
		assertEquals(160d, UnitUtils.convert(1, Unit.imperial_gallon, Unit.fluid_ounce), 0);
		// Units from different families, such as length and mass or temperature and pressure, are
		// expected to throw IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> UnitUtils.convert(1, Unit.meter, Unit.kilogram));
		assertThrows(IllegalArgumentException.class, () -> UnitUtils.convert(1, Unit.celsius, Unit.psi));
	}
}
