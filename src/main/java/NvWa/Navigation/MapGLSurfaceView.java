/*
 * GLSurfaceView that turns touches into MapRenderer calls: a tap without movement becomes click,
 * one-finger movement becomes translate, and two-finger pinching becomes zoom. setRenderer keeps
 * the renderer as a MapRenderer, and reflash asks for a redraw after a delay through a Handler.
 */
package NvWa.Navigation;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

public class MapGLSurfaceView extends GLSurfaceView{
	MapRenderer render;
	public MapGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(listener);
	}
	public MapGLSurfaceView(Context context) {
		super(context);
		setOnTouchListener(listener);
	}
	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		// A renderer that is not a MapRenderer throws ClassCastException here.
		this.render=(MapRenderer) renderer;
	}
	
	Handler drawHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			requestRender();
		};
	};
	
	public void reflash(int delay){
		// The delay is in milliseconds, and each call queues its own redraw.
		drawHandler.sendEmptyMessageDelayed(0, delay);
	}
	
	OnTouchListener listener = new OnTouchListener() {
		
		public static final int MODE_INIT=1;
		public static final int MODE_ZOOM=2;
		public static final int MODE_DRAG=3;
		float lastDistance;
		float lastX;
		float lastY;
		public int MODE=MODE_INIT;
		// Set once a drag or zoom step is applied, so lifting the finger does not also count as a
		// click.
		boolean hasMove=false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastX=event.getX();
					lastY=event.getY();
					hasMove=false;
					break;
				case MotionEvent.ACTION_UP:
					if (!hasMove) {
						render.click(lastX,lastY);
					}
					hasMove=false;
					MODE=MODE_INIT;
					
					break;
				case MotionEvent.ACTION_MOVE:
					if (event.getPointerCount()==1) {
						// The first move of a drag only sets the anchor point; no translation
						// happens on that event.
						if (MODE!=MODE_DRAG) {
							MODE = MODE_DRAG;
							lastX=event.getX();
							lastY=event.getY();
							lastDistance=0;
							break;
						}
					}else {
						if (MODE!=MODE_ZOOM) {
							MODE = MODE_ZOOM;
							lastDistance=caculateDistance(event);
							lastX=lastY=0;
							break;
						}
					}
					if (MODE==MODE_ZOOM) {
						float cDistance=caculateDistance(event);
						float dDistance=cDistance-lastDistance;
						// lastDistance changes only when a step is applied, so small changes add
						// up: from 100, a move to 105 does nothing and a later 112 zooms by 12.
						if (dDistance>10||dDistance<-10) {
							hasMove=true;
							render.zoom(dDistance);
							lastDistance=cDistance;
						}
					}else if (MODE==MODE_DRAG) {
						float cY=event.getY();
						float cX=event.getX();
						float dx=cX-lastX;
						float dy=cY-lastY;
						// Manhattan threshold: dx 20 and dy 10 sum to 30, which is above 25, so
						// the map moves.
						if (Math.abs(dx)+Math.abs(dy)>25) {
							hasMove=true;
							render.translate(dx,dy);
							lastX=cX;
							lastY=cY;
						}
					}
					break;
				default:
					break;
			}
			return true;
		}
		
		/**
		 * 求两点间距离
		 * @param event
		 * @return
		 */
		private float caculateDistance(MotionEvent event) {
			float distance=0;
			try {
				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				distance = FloatMath.sqrt(x * x + y * y);
			} catch (IllegalArgumentException e) {
			}
			return distance;
		}
	};
	

}
