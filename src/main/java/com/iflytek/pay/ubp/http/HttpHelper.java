package com.iflytek.pay.ubp.http;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.pay.ubp.http.httpmodel.Order;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class HttpHelper {
	/** The pay server's base URL is a setting. */
	public static final String KEY_PAY_SERVER = "pay.server";
	private static final String DEFAULT_PAY_SERVER = "http://localhost:8080/";
	private static PayService service;

	public static synchronized PayService http() {
		if (service == null) {
			final Handler mainHandler = new Handler(Looper.getMainLooper());
			// Built once per process, on the first call. pay.server is read only then, and
			// Retrofit rejects a base URL that doesn't end in '/'.
			service = new Retrofit.Builder()
					.baseUrl(System.getProperty(KEY_PAY_SERVER, DEFAULT_PAY_SERVER))
					.addConverterFactory(GsonConverterFactory.create())
					// Responses reach the callers on the main looper.
					.callbackExecutor(new Executor() {
						@Override
						public void execute(Runnable command) {
							mainHandler.post(command);
						}
					})
					.build()
					.create(PayService.class);
		}
		return service;
	}

	/**
	 * Both queries hit the same path. Only payResult=true asks for the result instead of code_url.
	 */
	public interface PayService {
		/** QR phase: extend holds code_url. */
		@GET("order/query")
		Call<Order> queryOrder(@Query("orderNo") String orderNo);

		/** Result phase: extend holds result once the order is paid. */
		@GET("order/query")
		Call<Order> queryOrder(@Query("orderNo") String orderNo, @Query("payResult") boolean payResult);
	}
}
