/*
 * Runs WeixinPay.startWeixinPay in a Robolectric activity against the PayServer stub and checks
 * the dialog it shows. The tests cover the 400-pixel QR drawn from the order's code_url and the
 * outcome reported once setResult gives the order 1 (success) or 2 (failure). They also cover the
 * back-press confirm, whose negative button cancels, and a second back press, which closes only
 * the confirm. The last two cover a cancel after 200 unanswered polls, and a refused order that
 * keeps polling without drawing a QR. Each reported outcome must carry the caller's own params
 * map.
 */
package com.iflytek.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

import stubs.PayServer;

@RunWith(RobolectricTestRunner.class)
public class WeixinPayTest extends PayTestBase {
	private final Outcome outcome = new Outcome();
	private Map<String, Object> params;

	/**
	 * The params map is kept so assertSame can check that the callback receives this same
	 * instance.
	 */
	private Dialog pay(String orderNo) {
		params = params(orderNo);
		WeixinPay.startWeixinPay(Robolectric.setupActivity(Activity.class), params, outcome);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void drawsTheOrdersQrThenReportsSuccess() throws Exception {
		Dialog dialog = pay("P1");
		runUntil(() -> qrOf(dialog) != null);
		assertEquals("weixin://wxpay/bizpayurl?pr=P1", decode(qrOf(dialog)));
		assertEquals(400, qrOf(dialog).getWidth());

		// Until this call the stub answers result queries with an empty extend, so no outcome can
		// arrive before it.
		PayServer.setResult("P1", 1);
		runUntil(() -> outcome.name != null);
		assertEquals("onSuccess", outcome.name);
		assertSame(params, outcome.params);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void abandoningReportsCancelAndStopsPolling() throws Exception {
		Dialog dialog = pay("P2");
		runUntil(() -> qrOf(dialog) != null);
		dialog.onBackPressed();
		// The back press opens the confirm. Clicking its negative button is the abandon path,
		// which must report onCancel at once and close the pay dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("onCancel", outcome.name);
		assertSame(params, outcome.params);
		assertFalse(dialog.isShowing());

		// With polling stopped, 30 seconds of looper time plus a real wait for any request already
		// in flight must add no query.
		int queries = PayServer.queries("P2");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		assertEquals(queries, PayServer.queries("P2"));
	}

	@Test
	public void backAgainClosesTheConfirmAndAFailedPaymentIsReported() throws Exception {
		Dialog dialog = pay("P3");
		runUntil(() -> qrOf(dialog) != null);
		dialog.onBackPressed();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		dialog.onBackPressed();
		assertFalse(confirm.isShowing());
		assertTrue(dialog.isShowing());

		PayServer.setResult("P3", 2);
		runUntil(() -> outcome.name != null);
		assertEquals("onFailed", outcome.name);
		assertSame(params, outcome.params);
	}

	@Test
	public void noResultWithinTheTwoHundredPollsIsACancel() throws Exception {
		Dialog dialog = pay("P4");
		runUntil(() -> outcome.name != null);
		assertEquals("onCancel", outcome.name);
		// Every query for P4 that reached the stub is counted, 200 in all, before the cancel is
		// reported.
		assertEquals(200, PayServer.queries("P4"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void anOrderTheServerRefusesDrawsNoQrAndKeepsPolling() throws Exception {
		// The stub refuses the empty order number with code 1001. Because that count is shared
		// across the run, the test waits for five queries past the baseline.
		int before = PayServer.queries("");
		Dialog dialog = pay("");
		runUntil(() -> PayServer.queries("") >= before + 5);
		assertNull(qrOf(dialog));
		assertNull(outcome.name);
		assertTrue(dialog.isShowing());
	}
}
