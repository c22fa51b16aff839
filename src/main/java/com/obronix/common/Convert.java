/*
 * Converts image bytes to bitmaps and saves bitmaps into per-exhibition model folders.
 */
package com.obronix.common;

import CustomClass.ImageUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片与字节、文件之间的转换。
 */
public class Convert {

	/** 空的或不能解码的数据返回 null */
	public static Bitmap bytes2Bimap(byte[] b) {
		if (b == null || b.length == 0) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/** 存到 ROOTPATH/Model/<展会id>/<文件名> */
	public static void bitmapToFile(Bitmap bmp, String file, String exhibitionId) {
		// The path is built under Static.ROOTPATH, so Config.init must have run first.
		ImageUtils.save(bmp, Static.ROOTPATH + "/Model/" + exhibitionId + "/" + file);
	}
}
