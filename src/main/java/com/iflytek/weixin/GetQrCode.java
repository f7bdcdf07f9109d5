/*
 * Polls the order-query endpoint for one order until a response carries a code_url entry, then
 * hands that extend map to the IPayCallback. startLoopQuery resets the attempt counter and
 * schedules the first poll on a Handler. Each poll cancels any earlier request and sends a new
 * one; a miss or a failure calls delayQuery again, so Handler messages and Retrofit callbacks
 * alternate. Waits grow as powers of two, and once the attempt budget is spent the callback gets
 * error 40001. cancelLoopQuery clears isLooping so that late responses are ignored.
 */
package com.iflytek.weixin;

import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.Log;

import com.iflytek.pay.ubp.commonutils.log.Logger;
import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubp.http.callback.ICreateOrderCallback;
import com.iflytek.pay.ubp.http.httpmodel.Order;
import com.iflytek.pay.ubpcallback.IPayCallback;
import com.iflytek.pay.utils.ParamsUtils;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetQrCode {
	
	//region private define
	private static final String LOG_NAME = "GetQrCode";
	/**
	 * Read once from the params map at construction; every query in the loop uses it.
	 */
	private final String orderNo;
	private Call<Order> queryCall = null; // 查询订单请求
	private IPayCallback qrCallback;
	/**
	 * Set by onStartLoopQuery and cleared by cancelLoopQuery; both query callbacks check it before
	 * acting.
	 */
	private boolean isLooping = false;
	//endregion

	//region bath query params define
	private static final int IntervalSecond = 2;
	/**
	 * With curQueryIndex reset to 0, onNextLoop lets through at most three polls before failure is
	 * reported.
	 */
	private static final int queryCount    = 3; // 查询总次数
	private int curQueryIndex = 1; //查询次数
	//endregion
	
	public GetQrCode(@NonNull Map<String, Object> params, IPayCallback callback) {
		this.qrCallback = callback;
		this.orderNo = ParamsUtils.getOrderNo(params);
	}
	public void startLoopQuery() {
		onStartLoopQuery();
		delayQuery();
	}
	private static final int MSG_LOOP_QUERY = 100;
	/**
	 * Created without an explicit Looper, so it binds to the constructing thread's Looper, which
	 * must exist; every scheduled poll runs on that thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_LOOP_QUERY) {
				// Each poll issues a query. A response without code_url, or a failed request,
				// schedules the next poll until the attempt budget runs out; one that arrives
				// after cancelLoopQuery is dropped.
				createQuery(orderNo, new ICreateOrderCallback() {
					@Override
					public void onSuccess(Order.OrderCreateResult result) {
						if (!isLooping) return;
						if(result.extend != null && result.extend.containsKey("code_url")){
							Logger.log().d("获取二维码成功 返回:"+ result.extend);
							qrCallback.onSuccess(result.extend);
						}else{
							delayQuery();
						}

					}

					@Override
					public void onFailed() {
						if (!isLooping) return;
						delayQuery();
					}
				});
			}
			return false;
		}
	});

	// 查询间隔按2的幂次递增
	private int getQueryDelayTime() {
		// The exponent is the attempt number after onNextLoop has incremented it: attempts 1, 2
		// and 3 wait 2, 4 and 8 seconds, or 14 seconds before the last query is sent.
		int second = (int) Math.pow(IntervalSecond, curQueryIndex);
		return second * 1000;
	}

	private void onStartLoopQuery() {
		// Reset to zero so the first onNextLoop moves it to 1, and a restarted loop gets the full
		// budget of three polls.
		curQueryIndex = 0;
		isLooping = true;
		Log.d("TAG", "onStartLoopQuery");
	}

	private boolean onNextLoop() {
		// Trace: the values 0, 1 and 2 pass and become 1, 2 and 3; at 3 the check fails, so the
		// fourth call reports failure.
		if (curQueryIndex < queryCount) {
			curQueryIndex++;
			return true;
		} else {
			return false;
		}
	}

	private void delayQuery() {
		// Drops any pending poll first, so at most one scheduled message exists even if delayQuery
		// is reached twice.
		handler.removeMessages(MSG_LOOP_QUERY);
		if (onNextLoop()) {
			Message msg = handler.obtainMessage(MSG_LOOP_QUERY);
			handler.sendMessageDelayed(msg, getQueryDelayTime());
			Logger.log().d("sendDelayed:" + getQueryDelayTime());
		} else {
			Logger.log().d("请求二维码超时");
			// Reached only after three polls have all come back without code_url or have failed.
			qrCallback.onFailed(ParamsUtils.createErrorParams(40001, "生成二维码失败，请重试"));
		}
	}

	public void cancelLoopQuery() {
		isLooping = false;
		// Removes only the scheduled poll; a request already sent still completes, and its
		// callback returns early because isLooping is false.
		handler.removeMessages(MSG_LOOP_QUERY);
	}

	private void createQuery(String orderNo, final ICreateOrderCallback callback) {
		// Cancels a previous request that is still in flight, so only the latest query can report
		// back through its callback.
		if (null != queryCall) {
			queryCall.cancel();
			queryCall = null;
		}
		queryCall = HttpHelper.http().queryOrder(orderNo);
		queryCall.enqueue(new Callback<Order>() {
			@Override
			public void onResponse(Call<Order> call, Response<Order> response) {
				if (null != response) {
					Order order = response.body();
					// Success needs a parsed body that reports isSuccess and carries an
					// orderCreateResult; anything else, including a non-2xx response whose body is
					// null, is logged and treated as onFailed.
					if (null != order && order.isSuccess()) {
						Order.OrderCreateResult result = order.orderCreateResult;
						if (null != result) {
							Logger.log2File(LOG_NAME).e("查询订单成功");
							if (null != callback) {
								callback.onSuccess(result);
							}
							return;
						}
					}
					Logger.log2File(LOG_NAME).d("查询订单 " + ((order == null) ? "order 是 null" : ("返回码 ：" + order.code + " 错误信息：" + order.desc)));
				}

				if (null != callback) {
					callback.onFailed();
				}
			}

			@Override
			public void onFailure(Call<Order> call, Throwable t) {
				// Network or conversion errors land here and count as a failed poll, using up an
				// attempt just like a response without code_url.
				Logger.log2File(LOG_NAME).e("查询订单失败 ", t);

				if (null != callback) {
					callback.onFailed();
				}
			}
		});
	}
	
}
