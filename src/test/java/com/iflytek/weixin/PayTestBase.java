package com.iflytek.weixin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubpcallback.IPayCallback;
import com.iflytek.pay.utils.ParamsUtils;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.PayServer;

/**
 * Starts the pay server stand-in and runs the main looper as a device would, the clock moving to
 * each next poll once the answers to the last one have arrived.
 */
abstract class PayTestBase {

	@BeforeClass
	public static void startPayServer() throws Exception {
		// HttpHelper keeps its service, so one server serves every test class of the run.
		if (System.getProperty(HttpHelper.KEY_PAY_SERVER) == null) {
			System.setProperty(HttpHelper.KEY_PAY_SERVER, "http://localhost:" + PayServer.start(0) + "/");
		}
	}

	/**
	 * A fresh mutable map holding only orderNo. The tests compare the reported params to it by
	 * identity.
	 */
	static Map<String, Object> params(String orderNo) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ParamsUtils.KEY_ORDER_NO, orderNo);
		return params;
	}

	/**
	 * Runs main-looper tasks until done holds, failing after 30 s of wall time. Due tasks run
	 * first. If only a delayed task waits, the fake clock jumps to it. With none, it sleeps while
	 * a network answer is pending.
	 */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			looper.idle();
			// Zero means nothing is scheduled on the looper.
			if (!looper.getNextScheduledTaskTime().isZero()) {
				looper.runToNextTask();
			} else {
				Thread.sleep(1); // a query is on its way to the server
			}
		}
	}

	/** The QR image the dialog shows, or null while it shows none. */
	static Bitmap qrOf(Dialog dialog) {
		// Finds the image view by its resource name in com.iflytek.weixin.
		int id = dialog.getContext().getResources().getIdentifier("qr_code", "id", "com.iflytek.weixin");
		Drawable drawable = ((ImageView) dialog.findViewById(id)).getDrawable();
		// Null until a bitmap image is set.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	static String decode(Bitmap qr) throws Exception {
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// RGBLuminanceSource reads the same ARGB ints that getPixels fills.
		RGBLuminanceSource source = new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	/** Records what the module reports. */
	static class Outcome implements IPayCallback {
		String name;
		Map<String, Object> params;

		@Override
		public void onSuccess(Map<String, Object> params) {
			report("onSuccess", params);
		}

		@Override
		public void onFailed(Map<String, Object> params) {
			report("onFailed", params);
		}

		@Override
		public void onCancel(Map<String, Object> params) {
			report("onCancel", params);
		}

		private void report(String name, Map<String, Object> params) {
			// Fails the test on any second report, whatever its kind.
			assertTrue("reported twice: " + this.name + ", " + name, this.name == null);
			this.name = name;
			this.params = params;
		}
	}
}
