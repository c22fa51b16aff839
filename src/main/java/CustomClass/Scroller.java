/*
 * Moves curY in shrinking integer steps on a java.util.Timer thread. scroll sets the bounds,
 * position and velocity, then schedules a task every interval milliseconds that calls handle on
 * each tick. The run ends through stop on the 101st tick, or through toTop or toBottom after curY
 * is clamped at a bound; stopScroll ends it early.
 */
package CustomClass;

import java.util.Timer;
import java.util.TimerTask;

public abstract class Scroller {

	private TimerTask task;
	private Timer timer ;
	private int interval;
	private int times;
	private int velocity;
	
	public int curY;
	public int minY;
	public int maxY;
	public boolean isScrolling;
	
	public Scroller(int interval) {
		this.interval=interval;
		isScrolling=false;
	}
	
	public void stopScroll(){
		if (isScrolling) {
			task.cancel();
			timer.cancel();
			timer=null;
			isScrolling=false;
			handle();
		}
	}
	
	public void scroll(int minY,int maxY,int curY,int velocity){
		this.curY=curY;
		this.minY=minY;
		this.maxY=maxY;
		this.velocity=velocity;
		times=0;
		freshTask();
	}
	
	private void freshTask() {
		// A scroll still running stops here, so that one timer at a time moves curY, and a scroll
		// that ends stops its timer's thread too.
		if (timer != null) {
			timer.cancel();
		}
		// The task cancels the timer it was scheduled on, so a later scroll that replaces
		// this.timer does not leave it running.
		final Timer timer = this.timer = new Timer();
		task=new TimerTask() {
			@Override
			public void run() {
				// With velocity 5000, tick 0 adds 50 and tick 99 adds 0, because the division
				// rounds toward zero.
				curY+=velocity*(100-times)/10000;
				if (100==times++) {
					timer.cancel();
					isScrolling=false;
					stop();
				}else if(curY<minY){
					curY=minY;
					timer.cancel();
					isScrolling=false;
					toTop();
				}else if (curY>maxY){
					curY=maxY;
					timer.cancel();
					isScrolling=false;
					toBottom();
				}
				handle();
			}
		};
         timer.schedule(task, 0, interval);
         isScrolling=true;
	}

	public abstract void handle();
	public abstract void toTop();
	public abstract void toBottom();
	public abstract void stop();
}
