/*
 * Polls the order-query endpoint every three seconds for one order in two phases and reports
 * through WeixinCallBack. In the first phase it sends the plain query until the extend map holds a
 * String code_url, then passes that URL to onGetQrCode. It then switches to the query variant with
 * the extra true argument and reads extend's "result" until the value is 1 or 2. A Handler message
 * does the scheduling and Retrofit sends the requests. Both phases share one budget of 200 polls,
 * after which onTimeOut fires. isStop, set by cancelLoopQuery, makes scheduling and pending
 * callbacks return early.
 */
package com.iflytek.weixin;

import android.os.Handler;
import android.os.Message;

import com.iflytek.pay.ubp.commonutils.log.Logger;
import com.iflytek.pay.ubp.http.HttpHelper;
import com.iflytek.pay.ubp.http.callback.ICreateOrderCallback;
import com.iflytek.pay.ubp.http.httpmodel.Order;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class QueryService {
	//region private define
	private final String orderNo;
	private Call<Order> queryCall = null; // 查询订单请求
	private WeixinCallBack wxCallBack;
	/**
	 * Starts true so that nothing is scheduled before startLoopQuery; cancelLoopQuery sets it back
	 * to true.
	 */
	private boolean isStop = true;
	/**
	 * False while waiting for the QR code URL and true once that URL has been delivered; it
	 * selects the request that createQuery sends and how handleOrderResult reads extend.
	 */
	private boolean isQueryResult = false;
	//endregion

	//region bath query params define
	private static final int IntervalSecond = 3;
	/**
	 * Both phases draw on this one count: 200 polls at 3 seconds each give 600 seconds of waiting
	 * before onTimeOut.
	 */
	private static final int queryCount    = 200; // 查询总次数
	private int curQueryIndex; //查询次数
	//endregion
	
	public QueryService(String orderNo, WeixinCallBack callback) {
		this.wxCallBack = callback;
		this.orderNo = orderNo;
	}
	public void startLoopQuery() {
		onStartLoopQuery();
		delayQuery();
	}
	private static final int MSG_LOOP_QUERY = 100;
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == MSG_LOOP_QUERY) {
				createQuery(orderNo, new ICreateOrderCallback() {
					@Override
					public void onSuccess(Order.OrderCreateResult result) {
						handleOrderResult(result);
					}

					@Override
					public void onFailed() {
						delayQuery();
					}
				});
			}
			return true;
		}
	});

	private void handleOrderResult(Order.OrderCreateResult result) {
		if(isStop) return;
		// An orderCreateResult without extend counts as not ready yet and simply schedules the
		// next poll.
		if (result.extend == null) {
			delayQuery();
		} else {
			Logger.log().d("extend:" + result.extend);
			if(isQueryResult){
				// 支付结果：1 成功，2 失败
				Object value = result.extend.get("result");
				if (value != null) {
					// The value is read as a Double and truncated with intValue, so 1.0 counts as
					// 1; a missing key or any other number keeps polling.
					Double r = (Double) value;
					if (r.intValue() == 1) {
						wxCallBack.onPaySuccess();
						// Returning without calling delayQuery ends the loop, because no further
						// poll is scheduled.
						return;
					} else if (r.intValue() == 2) {
						wxCallBack.onPayFailed();
						return;
					}
				}
				delayQuery();
			}else{
				Object obj = result.extend.get("code_url");
				if(obj != null && obj instanceof String){
					wxCallBack.onGetQrCode((String)obj);
					// Set before the delayQuery below, so the very next poll already sends the
					// result query; without a String code_url the loop keeps asking for the URL.
					isQueryResult = true;
				}
				delayQuery();
			}
			
		}
	}

	private int getQueryDelayTime() {
		return IntervalSecond * 1000;
	}

	private void onStartLoopQuery() {
	    isQueryResult = false;
		// Reset only here; the phase switch keeps counting, so polls used before the QR code
		// arrives shorten the wait for the payment result.
		curQueryIndex = 0;
		isStop = false;
	}

	private boolean onNextLoop() {
		if (curQueryIndex < queryCount) {
			curQueryIndex++;
			return true;
		} else {
			return false;
		}
	}

	private void delayQuery() {
		handler.removeMessages(MSG_LOOP_QUERY);
		// Checked after the pending message is removed, so a stopped service neither reschedules
		// nor reports a timeout.
		if(isStop) return;
		if (onNextLoop()) {
			Message msg = handler.obtainMessage(MSG_LOOP_QUERY);
			handler.sendMessageDelayed(msg, getQueryDelayTime());
			Logger.log().d("sendDelayed:" + getQueryDelayTime());
		} else {
			Logger.log().d("支付超时");
			wxCallBack.onTimeOut();
		}
	}

	public void cancelLoopQuery() {
		// Set before the call is cancelled so that any response already being delivered is dropped
		// by the isStop checks in createQuery's callbacks.
		isStop = true;
		handler.removeMessages(MSG_LOOP_QUERY);
		if (null != queryCall) {
			queryCall.cancel();
			queryCall = null;
		}
	}

	private void createQuery(String orderNo, final ICreateOrderCallback callback) {
		if (null != queryCall) {
			queryCall.cancel();
			queryCall = null;
		}
		if(isQueryResult){
			queryCall = HttpHelper.http().queryOrder(orderNo, true);
		}else{
			queryCall = HttpHelper.http().queryOrder(orderNo);
		}
		queryCall.enqueue(new Callback<Order>() {
			@Override
			public void onResponse(Call<Order> call, Response<Order> response) {
				// Cleared first so that cancelLoopQuery and the next createQuery do not cancel a
				// call that has already finished.
				queryCall = null;
				// A response arriving after cancelLoopQuery is dropped before it can trigger any
				// WeixinCallBack method.
				if(isStop) return;
				if (null != response) {
					Order order = response.body();
					if (null != order && order.isSuccess()) {
						Order.OrderCreateResult result = order.orderCreateResult;
						if (null != result) {
							Logger.log().d("查询订单成功");
							if (null != callback) {
								callback.onSuccess(result);
							}
							return;
						}
					}
					Logger.log().d("查询订单 " + ((order == null) ? "order 是 null" : ("返回码 ：" + order.code + " 错误信息：" + order.desc)));
				}

				if (null != callback) {
					callback.onFailed();
				}
			}

			@Override
			public void onFailure(Call<Order> call, Throwable t) {
				queryCall = null;
				if(isStop) return;
				Logger.log().e("查询订单失败 ", t);
				if (null != callback) {
					callback.onFailed();
				}
			}
		});
	}
	
	public interface WeixinCallBack {
		void onGetQrCode(String url);
		void onPaySuccess();
		void onPayFailed();
		void onTimeOut();
	}
	
}
