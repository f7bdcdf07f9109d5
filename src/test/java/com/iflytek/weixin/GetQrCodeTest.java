/*
 * Tests that GetQrCode's loop query hands the order's code_url to onSuccess, reports onFailed with
 * code 40001 after three tries when the stub server refuses the order, and drops a response that
 * arrives after a cancel. The PayServer stub counts queries per order number, which is how each
 * test checks the number of requests sent.
 */
package com.iflytek.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.iflytek.pay.utils.ParamsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import stubs.PayServer;

@RunWith(RobolectricTestRunner.class)
public class GetQrCodeTest extends PayTestBase {
	private final Outcome outcome = new Outcome();

	@Test
	public void handsTheOrdersCodeUrlToTheCaller() throws Exception {
		new GetQrCode(params("Q1"), outcome).startLoopQuery();
		runUntil(() -> outcome.name != null);
		assertEquals("onSuccess", outcome.name);
		assertEquals("weixin://wxpay/bizpayurl?pr=Q1", outcome.params.get("code_url"));
	}

	@Test
	public void anOrderTheServerRefusesFailsWith40001AfterThreeTries() throws Exception {
		// The stub answers an empty order number with code 1001. That count is static and shared
		// by every test in the run, so only the increase of three is checked.
		int before = PayServer.queries("");
		new GetQrCode(params(""), outcome).startLoopQuery();
		runUntil(() -> outcome.name != null);
		assertEquals("onFailed", outcome.name);
		assertEquals(40001, outcome.params.get(ParamsUtils.KEY_CODE));
		assertEquals(before + 3, PayServer.queries(""));
	}

	@Test
	public void aResponseThatArrivesAfterACancelIsDropped() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		GetQrCode getQrCode = new GetQrCode(params("Q2"), outcome);
		getQrCode.startLoopQuery();
		// Advancing the clock lets the first query go out. The loop then spins until its response
		// is queued on the main looper, where HttpHelper's callback executor posts it.
		looper.idleFor(Duration.ofSeconds(2));
		long deadline = System.currentTimeMillis() + 30000;
		while (looper.isIdle()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(1); // the first query's answer is on its way
		}
		// The cancel lands while that response is still queued. Running 30 more seconds must then
		// report nothing and send no second query.
		getQrCode.cancelLoopQuery();
		looper.idleFor(Duration.ofSeconds(30));
		assertNull(outcome.name);
		assertEquals(1, PayServer.queries("Q2"));
	}
}
