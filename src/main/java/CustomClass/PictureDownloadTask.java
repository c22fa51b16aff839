/*
 * Holds the data for one picture download; PictureDownloader queues these and uses equals to drop
 * duplicate requests and to remove finished ones.
 */
package CustomClass;

import android.os.Handler;

public class PictureDownloadTask{
	public String URL;
	public String targetPath;
	public String ID;
	public int size;
	public Handler handler;
	public PictureDownloadTask(String URL,String ID,String targetPath,Handler handler){
		this.targetPath=targetPath;
		this.handler=handler;
		this.URL=URL;
		this.ID=ID;
	}
	public PictureDownloadTask(String URL,String ID,String targetPath,Handler handler,int size){
		this.targetPath=targetPath;
		this.handler=handler;
		this.URL=URL;
		this.ID=ID;
		this.size=size;
	}
	@Override
	public boolean equals(Object o){
		PictureDownloadTask pdt=(PictureDownloadTask) o;
		// Tasks with equal target path, URL and ID match; otherwise identity decides.
		if(pdt.targetPath.equals(targetPath)&&pdt.URL.equals(URL)&&pdt.ID.equals(ID)){
			return true;
		}
		else{
			return super.equals(o);
		}
	}
}
