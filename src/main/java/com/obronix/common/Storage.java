/*
 * Reads and writes files by bare name under Static.ROOTPATH, which Config.init sets.
 */
package com.obronix.common;

import CustomClass.ImageUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 按名字存取 Static.ROOTPATH 下的文件。
 */
public class Storage {

	/** 空数据不保存 */
	public static void saveFile(String name, byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		// Creates the folder again in case it was removed after init.
		new File(Static.ROOTPATH).mkdirs();
		ImageUtils.save(data, Static.ROOTPATH + "/" + name);
	}

	/** 文件不存在或读不出时返回 null */
	public static byte[] getFile(String name) {
		File file = new File(Static.ROOTPATH, name);
		if (!file.isFile()) {
			return null;
		}
		// The whole file is read at once into an array sized by its length; if the file shrinks
		// meanwhile, readFully throws and null is returned.
		byte[] data = new byte[(int) file.length()];
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			in.readFully(data);
			in.close();
			return data;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static boolean hasFile(String name) {
		// exists is also true for a directory of that name, unlike the isFile check in getFile.
		return new File(Static.ROOTPATH, name).exists();
	}
}
