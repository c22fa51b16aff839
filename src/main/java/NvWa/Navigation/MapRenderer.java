/*
 * Draws a MapUI's floor maps and path with GL10 and maps touches onto the same scene. modelM holds
 * the scene pose: init resets it to a fixed tilted view, and translate and zoom shift it. click
 * unprojects a screen point into a ray and passes any area a GLMap returns to the activity's
 * highlight. highLight redraws on a Timer until highLightType is reset to 0.
 */
package NvWa.Navigation;

import NvWa.Navigation.GLUI.GLArea;
import NvWa.Navigation.GLUI.GLMap;
import NvWa.Navigation.GLUI.Point3D;
import NvWa.Navigation.GLUI.Ray3D;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;

import com.obronix.exhibition.IndoorMapActivity;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MapRenderer implements GLSurfaceView.Renderer{

	public MapRenderer(MapGLSurfaceView view,IndoorMapActivity context){
		this.context=context;
		this.view=view;
	}
	/**
	 * Viewport as x, y, width and height; it is null until onSurfaceChanged runs.
	 */
	int[] viewM;
	final float projM[]=new float[16];
	final float modelM[]=new float[16];
	IndoorMapActivity context;
	MapUI ui;
	public void setUI(MapUI ui){
		this.ui=ui;
		 init();
		 // With a path, its startDraw drives redraws; otherwise there is one render now and one
		 // after 100 ms.
		 if (ui.path!=null) {
			 ui.path.startDraw();
		 }else {
			 view.requestRender();
			 view.reflash(100);
		}
	}
	
	
	Thread thread;
	MapGLSurfaceView view;
	Timer timer;
	GLArea selArea;
	GLArea myLocationArea;

	public void highLight(byte textureType){
		cancleHighLight();
		highLightType=textureType;
		timer=new Timer();
		timer.schedule(new TimerTask() {
			int i=0;
			@Override
			public void run() {
				view.requestRender();
				i++;
				// The 16th tick, about 7.5 s after the first, clears the highlight and cancels
				// this timer.
				if (i>15) {
					cancleHighLight();
				}
			}
		}, 0, 500);
	}
	
	public void cancleHighLight(){
		highLightType=0;
		if (timer!=null) {
			timer.cancel();
		}
	}
	
	byte highLightType;
	@Override
	public void onDrawFrame(GL10 gl) {
        if (ui!=null) {
        	gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        	gl.glLoadIdentity();
        	gl.glMultMatrixf(modelM, 0);
        	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);		//启用顶点数据
        	
            if (ui.path!=null) {
				ui.path.draw(gl);
			}
            for (GLMap map : ui.uiMapList) {
            	map.draw(gl,highLightType);
			}
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Example: 1080 by 1920 gives a ratio of 0.5625, so the frustum spans x from -0.5625 to
		// 0.5625, y from -1 to 1 and depth from 1 to 10.
		float ratio = (float) width / height;
		gl.glViewport(0, 0, width, height);
		viewM=new int[]{0,0,width,height};
		gl.glMatrixMode(GL10.GL_PROJECTION);	//将当前矩阵改为透视矩阵
		gl.glLoadIdentity();
		gl.glFrustumf(-ratio,ratio, -1, 1, 1, 10);
		gl.glMatrixMode(GL10.GL_MODELVIEW);   	//将当前矩阵改为模型视图矩阵
		gl.glLoadIdentity();
		
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		// projM repeats the GL projection so that click unprojects with the same matrix that
		// draws.
		Matrix.setIdentityM(projM, 0);
		Matrix.frustumM(projM, 0, -ratio, ratio, -1, 1, 1, 10);
		
		init();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);	//启用平滑着色
		gl.glClearDepthf(1.0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL10.GL_ALPHA_TEST);
		gl.glAlphaFunc(GL10.GL_GREATER, 0.1f);
		TextureFactory.initTexture(context,gl);
	}
	
	public void translate(float dx, float dy) {
		// After init's rotations, screen dx moves along model y and dy along model x and z; a
		// 200-pixel horizontal drag shifts 1 unit.
		Matrix.translateM(modelM, 0, dy/400, dx/200, -dy/200);
		view.requestRender();
	}

	public void zoom(float length) {
		Matrix.translateM(modelM, 0, length/200,0, 0);
		view.requestRender();
	}
	
	static int one=0x10000;

	public void click(float x,float y) {
		if (ui==null) {
			return;
		}
		// Touch y counts from the top and GL window y from the bottom: with height 1920, touch y 0
		// becomes 1919.
		y=viewM[3]-1-y;
		float A[]=new float[4];
		float B[]=new float[4];
		// Depths 0 and 1 give points on the near and far planes, and these two points make the
		// pick ray.
		GLU.gluUnProject(x, y, 0, modelM, 0, projM, 0, viewM, 0, A, 0);
		GLU.gluUnProject(x, y, 1, modelM, 0, projM, 0, viewM, 0, B, 0);

		for (int i = 0; i < 3; i++) {
			A[i]/=A[3];
			B[i]/=B[3];
		}
		// Scaling by one (65536) turns the float coordinates into the ints Point3D takes.
		Point3D A3=new Point3D((int)(A[0]*one),(int)(A[1]*one),(int)(A[2]*one));
		Point3D B3=new Point3D((int)(B[0]*one),(int)(B[1]*one),(int)(B[2]*one));
		Ray3D ray=new Ray3D(A3,B3);
		for (GLMap map : ui.uiMapList) {
			GLArea area = map.getNode(ray);
 		    if (area!=null) {
 		    	context.highlight(area);
				view.requestRender();
			} 
		}
		return;
	}

	void init(){
		Matrix.setIdentityM(modelM, 0);
		Matrix.translateM(modelM, 0, 0, 0, -4f);
		Matrix.rotateM(modelM, 0, -90, 0, 0, 1);
		Matrix.rotateM(modelM, 0, -45, 0, 1, 0);
		cancleHighLight();
	}
}
