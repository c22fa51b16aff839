/*
 * Finds images on storage with static helpers. getImageFileList walks the folder tree below a root
 * and collects each folder that directly holds a .jpg, .png or .jpeg file. The walk skips folders
 * whose names start with a dot, folders named cache, and any folder holding a .nomedia file
 * together with everything under it. getImagePaths instead lists the image files of one folder as
 * full paths. Results of the walk gather in the static fileList, which each call replaces with a
 * new list.
 */
package CustomClass;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

public class MediaFile {

	public static ArrayList<File>fileList;
	private static final FilenameFilter noMediaFilter = new FilenameFilter() {
		@Override
		public boolean accept(File folder, String name) {
			// Matches .nomedia in any letter case.
			return name.toUpperCase().equals(".NOMEDIA");
		}
	};
	private static final FileFilter fileFilter=new FileFilter() {
		@Override
		public boolean accept(File file) {
			return file.isFile();
		}
	};
	private static FileFilter directoryFilter = new FileFilter() {
		@Override
		public boolean accept(File file) {
			boolean result=false;
			if(file.isDirectory()) {
				String filename = file.getName().toLowerCase();
				if (!filename.startsWith(".")&&!filename.equalsIgnoreCase("cache")) {
					result = true;
				}
			}
			return result;
		}
	};
	public static ArrayList<File> getImageFileList(File file){
		// Only the root's subfolders are examined; the root itself is never added.
		fileList=new ArrayList<File>();
		if(file!=null){
			getFile(file,new String[] {".jpg",".png",".jpeg"});
		}
		return fileList;
	}
	public static String[] getImagePaths(File file){
		// The extension check is done on the lowercased name, so .JPG and .Png also match.
		String[] strs=file.list(
				new FilenameFilter() {
					@Override
					public boolean accept(File folder, String name) {
						name = name.toLowerCase();
						return name.endsWith(".jpg")||name.endsWith(".png")||name.endsWith(".jpeg");
					}
				}
		);
		ArrayList<String> strarray=new ArrayList<String>();
		String prefix=file.getPath()+"/";
		// skip files of 100 bytes or less; a folder that cannot be listed gives none
		for(int i=0;strs!=null&&i<strs.length;i++){
			FileInputStream fis;
			try {
				fis = new FileInputStream(prefix+strs[i]);
				if(fis.available()>100){
					strarray.add(prefix+strs[i]);
				}
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		strs=strarray.toArray(new String[0]);
		return strs;
	}

	private static boolean hasNoMedia(File folder) {
		File[] nomedia = folder.listFiles(noMediaFilter);
		return (nomedia != null && nomedia.length > 0);
	}

	private static  final boolean isMediaFile(String types[], File folder) {
		File[] list = folder.listFiles(fileFilter);
		if (list != null) {
			for (File f : list) {
				String filename = f.getName().toLowerCase();
				for(String s:types){
					// types must be lower case, since only the file name is lowercased.
					if(filename.endsWith(s)){
						return true;
					}
				}
				
			}
		}
		return false;
	}

	private static  final void getFile(File folder,String[] types) { 
		File[] list = folder.listFiles(directoryFilter);
		if (list != null) {
			for (File f : list) {
				if (!hasNoMedia(f)) {
					if(isMediaFile(types, f)){
						fileList.add(f);
					}
					getFile(f,types);
				}
			}
		}
	}
}
