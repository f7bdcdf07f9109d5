package com.iflytek.weixin;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.pay.ubp.commonutils.log.Logger;

class QRCodeGenerator {

	/**
	 * Draws text as a black on white QR code of the given size, or returns null when it can't.
	 */
	public static Bitmap createImage(String text, int width, int height) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
			// Pixels are row-major, so (x, y) sits at y * width + x. A 400x400 image takes 160000
			// ints.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			Logger.log().e("生成二维码失败", e);
			return null;
		}
	}
}
