/*
 * Checks two BarCodeView objects built by SDKHandler. The first test checks the pairing barcode's
 * code values, check value and module count. The second checks that a touch drag on a view grows
 * it by the distance dragged.
 */
package com.zebra.scannercontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeSymbolTest {

	/**
	 * A fresh SDKHandler on the Robolectric application for each test instance; neither test opens
	 * a connection.
	 */
	private final SDKHandler sdkHandler = new SDKHandler(RuntimeEnvironment.getApplication());

	@Test
	public void pairingSymbolHoldsValuesAndCheckValue() {
		// The MAC address contributes its twelve hex digits, each sent twice in a row, as the
		// expected array shows after the first seven data values.
		BarCodeView view = sdkHandler.dcssdkGetPairingBarcode(DCSSDKDefs.DCSSDK_BT_PROTOCOL.SSI_BT_CRADLE_HOST,
				DCSSDKDefs.DCSSDK_BT_SCANNER_CONFIG.SET_FACTORY_DEFAULTS, "AA:BB:CC:DD:EE:FF");

		// char 3 -> FNC3 96, then ASCII - 32: P 48, D 36, F 38, H 40, 1 17, 6 22, A 33, B 34, C 35, D 36, E 37, F 38.
		// 104 + 96*1 + 48*2 + 36*3 + 38*4 + 40*5 + 17*6 + 22*7 + 33*(8+9+10) + 34*(11+12) + 35*(13+14)
		//     + 36*(15+16) + 37*(17+18) + 38*(19+20) = 7523 = 73*103 + 4, so the check value is 4.
		int[] expected = {104, 96, 48, 36, 38, 40, 17, 22, 33, 33, 33, 34, 34, 35, 35, 36, 36, 37, 37, 38, 38, 4, 106};
		assertArrayEquals(expected, view.barcode.getCodeValues());
		// 11 modules a value, 13 for Stop.
		assertEquals(22 * 11 + 13, view.barcode.getModuleCount());
	}

	@Test
	public void dragResizesTheSymbol() {
		BarCodeView view = sdkHandler.dcssdkGetUSBSNAPIWithImagingBarcode();
		// The starting size that the drag is measured from.
		view.setSize(900, 300);
		long t = SystemClock.uptimeMillis();
		// All three events share one down time. The drag runs from (100,100) to (130,160), a delta
		// of (+30, +60).
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 130, 160, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 130, 160, 0));

		// 300 + 60 = 360 for the height and 900 + 30 = 930 for the width, so each axis grows by
		// its own drag distance.
		assertEquals(360, view.getYSize());
		assertEquals(930, view.getXSize());
	}
}
