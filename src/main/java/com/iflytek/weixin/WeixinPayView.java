/*
 * A full-screen dialog shows a payment QR code and turns the order's status into calls on the
 * caller's IPayCallback. onCreate loads its layout and views by resource name, shows a waiting
 * spinner and starts a QueryService for the order number taken from params. That service first
 * delivers the code URL, which replaces the spinner with a rendered image. It later reports a
 * paid, failed or timed-out outcome; each one reaches the callback with the original params and
 * closes the dialog. Pressing back toggles a confirmation prompt whose give-up button closes the
 * dialog, reports a cancel and stops polling.
 */
package com.iflytek.weixin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.iflytek.pay.ubpcallback.IPayCallback;
import com.iflytek.pay.utils.ParamsUtils;

import java.util.Map;

class WeixinPayView extends Dialog {

	private IPayCallback callback;
	private Map<String, Object> params;
	private AlertDialog mExitDialog;
	private ImageView qrCode;
	private TextView tips;
	private ProgressBar mWaitingView;
	private QueryService queryService;

	public WeixinPayView(Context context, IPayCallback callback, @NonNull Map<String, Object> params) {
		// The fullscreen no-title theme makes the dialog cover the whole screen.
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		this.callback = callback;
		this.params = params;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Layout and view ids are looked up by name at runtime, so these names must exist in the
		// host app's resources; getIdentifier returns 0 when a name is missing.
		setContentView(getLayoutId("activity_pay_weixin"));
		
		qrCode = findViewById(getViewId("qr_code"));
		tips = findViewById(getViewId("tips"));
		tips.setText(Html.fromHtml("· 请在十分钟内完成付费。<font color=#ff642e>付费成功后，在TV显示付费结果前请勿离开当前页面。</font>"));

		mWaitingView = findViewById(getViewId("waitting"));
		mWaitingView.setVisibility(View.VISIBLE);
		// Polling starts in onCreate, the first time the dialog is shown, and these service
		// callbacks are the only path by which success, failure or timeout reach the caller.
		queryService = new QueryService(ParamsUtils.getOrderNo(params), new QueryService.WeixinCallBack() {
			@Override
			public void onGetQrCode(String url) {
				mWaitingView.setVisibility(View.GONE);
				showQrCode(url);
			}

			@Override
			public void onPaySuccess() {
				callback.onSuccess(params);
				dismiss();
			}

			@Override
			public void onPayFailed() {
				callback.onFailed(params);
				dismiss();
			}

			@Override
			public void onTimeOut() {
				// A timeout is reported as onCancel rather than onFailed, so the caller sees the
				// same result as when the user gives up.
				callback.onCancel(params);
				dismiss();
			}
        });
		queryService.startLoopQuery();
	}
	

	private int getLayoutId(String idName){
        Resources resources = getContext().getResources();
        // Uses the fully qualified "package:type/name" form, which is why the type and package
        // arguments are null.
        return resources.getIdentifier(getContext().getPackageName() + ":layout/" + idName, null, null);
    }
    private int getViewId(String idName){
    	Resources resources = getContext().getResources();
        return resources.getIdentifier(getContext().getPackageName() + ":id/" + idName, null, null);
    }
    private void showQrCode(String url){
    	Bitmap bit = QRCodeGenerator.createImage(url, 400, 400);
    	qrCode.setImageBitmap(bit);
    }
    @Override
    public void onBackPressed() {
    	// The prompt is built once and reused; pressing back while it is visible closes it instead
    	// of opening a second one.
    	if(mExitDialog == null){
    		mExitDialog = new AlertDialog.Builder(getContext()).setTitle("支付提示")
                    .setMessage("您确定放弃本次支付?\n如您在手机商家已支付，离开此页面可能导致支付失败")
                    .setNegativeButton("放弃支付", new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                            callback.onCancel(params);
                            // Stopping the loop also cancels any request in flight and sets
                            // isStop, so no success or failure can follow this onCancel.
                            queryService.cancelLoopQuery();
                        }
                    })
                    .setPositiveButton("不，继续支付", null).create();
    	}
    	if(mExitDialog.isShowing()){
    		mExitDialog.dismiss();
    	}else{
    		mExitDialog.show();
    	}
    }
}
