/*
 * Measures and deletes cached files under Static.ROOTPATH. deleteData, getFileSize, getCatchSize
 * and deleteFile(File) leave out the two <ID>.jpg files named after Config.getQQInfo() and
 * Config.getPhoneInfo(). Deletions report progress by sending message 0 to a Handler, either the
 * one stored by setHandler or one passed in.
 */
package com.obronix.common;

import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

 public class Cleaner {
   private static Handler mhandler;
   public static void setHandler(Handler handler){
	  mhandler=handler;
   }
   /**
    * Deletes only files directly in the root, leaving subfolders, and needs setHandler first,
    * since it sends 0 after each deletion.
    */
   private static void deleteData(){
	   String root = Static.ROOTPATH;
		File dir = new File(root);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					// keep the users' avatar images
					if(!files[i].equals(new File(Static.ROOTPATH+"/"+Config.getQQInfo().ID+".jpg"))&&!files[i].equals(new File(Static.ROOTPATH+"/"+Config.getPhoneInfo().ID+".jpg"))){
					files[i].delete();
					mhandler.sendEmptyMessage(0);
					}
				}
			}
		}
   }
   /**
    * Sums bytes recursively, taking available() as a file's size; a file that can't be opened
    * counts as 0.
    */
   public static long getFileSize(File folder) {
		long sum = 0;
		try {
			if (folder.exists()) {
				if (folder.isDirectory()) {
					File[] files = folder.listFiles();
					for (File file : files) {
						if(!file.equals(new File(Static.ROOTPATH+"/"+Config.getQQInfo().ID+".jpg"))&&!file.equals(new File(Static.ROOTPATH+"/"+Config.getPhoneInfo().ID+".jpg")))
						sum = sum + getFileSize(file);
					}
				} else {
					FileInputStream fis = new FileInputStream(folder);
					sum = fis.available();
					fis.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sum;
	}
   /**
    * Counts entries, not bytes: Map and Model each add their entry count minus one, plus the
    * root's entries less the two <ID>.jpg files. Map 5, Model 3 and a root of 10 holding both give
    * 4 + 2 + 8 = 14.
    */
   public static long getCatchSize() {
		long folderCount = 0;
		long rootCount = 0;
		File root = new File(Static.ROOTPATH);
		if (root.exists()) {
			File mapFolder = new File(Static.ROOTPATH + "/Map");
			if (mapFolder.exists()) {
				folderCount += mapFolder.listFiles().length - 1;
			}
			File modelFolder = new File(Static.ROOTPATH + "/Model");
			if (modelFolder.exists()) {
				folderCount += modelFolder.listFiles().length - 1;
			}
			rootCount=root.listFiles().length;
			for (File file : root.listFiles()) {
				if (file.equals(new File(Static.ROOTPATH+"/"+Config.getQQInfo().ID+".jpg"))||file.equals(new File(Static.ROOTPATH+"/"+Config.getPhoneInfo().ID+".jpg"))) {
                 rootCount=rootCount-1;
				}
			}	
		}
		return folderCount+rootCount;
	}
   /**
    * A plain file yields 0; for folders, files are counted recursively and directories are not.
    */
   public static int getFileCount(File folder) {
		int sum = 0;
		if (folder.exists()) {
			if (folder.isFile())
				return sum;
			File[] files = folder.listFiles();
			for (File file : files) {
				if (file.isFile())
					sum++;
				else
					sum = sum + getFileCount(file);
			}
		}
		return sum;
	}
   /**
    * Files are removed recursively, sparing the two avatars; the directories themselves remain.
    */
   public static void deleteFile(File folder) {
		if (folder.isFile()) {
			if(!folder.equals(new File(Static.ROOTPATH+"/"+Config.getQQInfo().ID+".jpg"))&&!folder.equals(new File(Static.ROOTPATH+"/"+Config.getPhoneInfo().ID+".jpg")))
			folder.delete();
		}
		else {
			File[] files = folder.listFiles();
			for (File file : files)
				deleteFile(file);
		}
	}

	/**
	 * Spares no <ID>.jpg file, and sends 0 once per file and once per folder, the starting one
	 * included.
	 */
	public static void deleteFile(File folder, Handler handler) {
		if (folder.isFile())
			folder.delete();
		else {
			for (File file : folder.listFiles())
				deleteFile(file, handler);
		}
		handler.sendEmptyMessage(0);
	}
}
