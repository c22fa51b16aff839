package CustomClass;

import NvWa.Network.HttpClients;

import android.os.Handler;

import java.util.ArrayList;

/**
 * One worker thread drains taskList in order, oldest first. When the list empties it clears
 * pending cancels and sets thread to null. The lists and thread are shared with the callers'
 * threads, so they are used only while holding the class's lock; a download runs outside it.
 */
public class PictureDownloader {
	private static ArrayList<String> cancelList=new ArrayList<String>();
	private static ArrayList<PictureDownloadTask> taskList=new ArrayList<PictureDownloadTask>();
	private static Thread thread;

	public static Thread getNewThread(){
		Thread th=new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					PictureDownloadTask task;
					// The last check and the end of the worker are one step, so a task added
					// meanwhile starts a new worker.
					synchronized (PictureDownloader.class) {
						if (taskList.isEmpty()) {
							cancelList.clear();
							thread = null;
							return;
						}
						task = taskList.get(0);
					}
					// download removes the head itself, which is what moves the loop forward.
					download(task);
				}
			}
		});
		th.setName("PictureDownloader");
		return th;
	}
	private static void download(PictureDownloadTask task) {
		// Each cancel entry skips one queued task with that ID and is used up.
		boolean cancelled;
		synchronized (PictureDownloader.class) {
			cancelled = cancelList.remove(task.ID);
		}
		if (!cancelled) {
			HttpClients.DownPictureSync(task.URL,task.ID,task.handler,task.targetPath,task.size,10000);
		}
		synchronized (PictureDownloader.class) {
			taskList.remove(task);
		}
	}
	// the value is matched against task IDs
	public static synchronized void cancelTask(String ID){
		cancelList.add(ID.intern());
	}
	private PictureDownloader(){};
	public static synchronized void addDownloadTask(String URL,String ID,String targetPath,Handler h){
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
	public static synchronized void addDownloadTask(String URL,String ID,String targetPath,int size,Handler h){
		PictureDownloadTask pdt=new PictureDownloadTask(URL, ID.intern(), targetPath, h,size);
		if(!taskList.contains(pdt)){
			taskList.add(pdt);
		}
		if(thread==null){
			thread = getNewThread();
			thread.start();
		}
		
	}
	public static synchronized void cancelAllTask(){
		// A download already under way still finishes.
		taskList.clear();
		cancelList.clear();
	}
	
}
