package com.iflytek.weixin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;

import com.iflytek.pay.ubpcallback.IPayCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

/**
 * Example host: an Activity takes the payment of the order given as -Dorder and fetches its QR
 * code with GetQrCode, against the pay server at -Dpay.server (http://localhost:8080/ by default).
 * Run it with the README's commands; its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	/**
	 * The run ends after two reports: one expected from GetQrCode and one from WeixinPay.
	 */
	private int reports;

	private IPayCallback printer(final String who) {
		return new IPayCallback() {
			@Override
			public void onSuccess(Map<String, Object> params) {
				print(who + " onSuccess " + params);
			}

			@Override
			public void onFailed(Map<String, Object> params) {
				print(who + " onFailed " + params);
			}

			@Override
			public void onCancel(Map<String, Object> params) {
				print(who + " onCancel " + params);
			}
		};
	}

	private void print(String line) {
		System.out.println(line);
		reports++;
	}

	@Test
	public void payForTheOrder() throws Exception {
		Map<String, Object> params = PayTestBase.params(System.getProperty("order", "A100"));
		Activity host = Robolectric.setupActivity(Activity.class);
		new GetQrCode(params, printer("GetQrCode")).startLoopQuery();
		// Shares the same params map, so both query the same order.
		WeixinPay.startWeixinPay(host, params, printer("WeixinPay"));
		Dialog dialog = ShadowDialog.getLatestDialog();

		Bitmap qr = null;
		// This loop has no timeout. It ends only when the reports arrive.
		while (reports < 2) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // one poll interval
			Thread.sleep(50); // the pay server answers
			// The QR is decoded and printed once, the first time the dialog shows an image.
			if (qr == null && (qr = PayTestBase.qrOf(dialog)) != null) {
				System.out.println("QR drawn: " + PayTestBase.decode(qr));
			}
		}
	}
}
