package CustomClass;

import NvWa.Network.HttpClients;

import android.os.Handler;

import java.util.ArrayList;

/**
 * One worker thread drains taskList in order, oldest first. When the list empties it clears
 * pending cancels and sets thread to null.
 */
public class PictureDownloader {
	private static ArrayList<String> cancelList=new ArrayList<String>();
	private static ArrayList<PictureDownloadTask> taskList=new ArrayList<PictureDownloadTask>();
	private static Thread thread;

	public static Thread getNewThread(){
		Thread th=new Thread(new Runnable() {
			@Override
			public void run() {
				while (!taskList.isEmpty()) {
					// download removes the head itself, which is what moves the loop forward.
					download(taskList.get(0));
				}
				cancelList.clear();
				thread = null;
			}
		});
		th.setName("PictureDownloader");
		return th;
	}
	private static void download(PictureDownloadTask task) {
		// Each cancel entry skips one queued task with that ID and is used up.
		if (cancelList.contains(task.ID)) {
			cancelList.remove(task.ID);
		}else{
			HttpClients.DownPictureSync(task.URL,task.ID,task.handler,task.targetPath,task.size,10000);
		}
		taskList.remove(task);
	}
	// the value is matched against task IDs
	public static void cancelTask(String URL){
		cancelList.add(URL.intern());
	}
	private PictureDownloader(){};
	public static void addDownloadTask(String URL,String ID,String targetPath,Handler h){
		PictureDownloadTask pdt=new PictureDownloadTask(URL, ID.intern(), targetPath, h);
		// A task equal to one already queued is not added again.
		if(!taskList.contains(pdt)){
			taskList.add(pdt);
		}
		// A new worker starts only when none is running.
		if(thread==null){
			thread = getNewThread();
			thread.start();
		}
		
	}
	public static void addDownloadTask(String URL,String ID,String targetPath,int size,Handler h){
		PictureDownloadTask pdt=new PictureDownloadTask(URL, ID.intern(), targetPath, h,size);
		if(!taskList.contains(pdt)){
			taskList.add(pdt);
		}
		if(thread==null){
			thread = getNewThread();
			thread.start();
		}
		
	}
	public static void cancelAllTask(){
		// A download already under way still finishes.
		taskList.clear();
		cancelList.clear();
	}
	
}
