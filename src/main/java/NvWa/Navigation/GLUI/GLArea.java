/*
 * Turns a floor-plan polygon into a prism. Each edge can yield a vertical wall quad between
 * bottomZ and topZ, and the outline at topZ becomes a top face split into fans. Coordinates are
 * shifted by the offsets, with y flipped, and scaled by rate. draw paints the top and then the
 * walls, in colors chosen by Status.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.Model.Line;
import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Polygon;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLArea extends GLUI {
	ArrayList<GLFace> wallList=new ArrayList<GLFace>();
	GLFace topFace=null;
	public int[] topArray=null;
	public static final short STATUS_DEFAULT=0;
	public static final short STATUS_HIGHTLIGHT=1;
	public static final short STATUS_MYLOCATION=2;
	public short Status=STATUS_DEFAULT;
	public Polygon polygon;
	public GLArea(Polygon polygon,int bottomZ,int topZ,int offsetX,int offsetZ){	
		this.polygon=polygon;
		int t=topZ*rate;
		int b=bottomZ*rate;
		topArray=new int[polygon.lines.size()*3];
		for(int i=0;i<polygon.lines.size();i++){
			Line l=polygon.lines.get(i);
			Point p1=l.getStart();
			Point p2=l.getEnd();
			int x1=(p1.X-offsetX)*rate; 
			int y1=(offsetZ-p1.Y)*rate;
			int x2=(p2.X-offsetX)*rate; 
			int y2=(offsetZ-p2.Y)*rate;
			
			// A wall is built only when the prism has height and either the edge is more
			// horizontal than vertical or isIn holds just left of its midpoint. GLMap gives
			// obstacles equal bottom and top, so they get no walls. Edge (0,0)-(10,3) qualifies
			// because 3*rate < 10*rate.
			if(topZ!=bottomZ && (Math.abs(y2-y1)<Math.abs(x2-x1)
				   || polygon.isIn((p1.X+p2.X)/2-2, (p1.Y+p2.Y)/2))){//确认是否应该生成侧面
				int[] array={x1,y1,t,x2,y2,t,x2,y2,b,x1,y1,b};
				wallList.add(new GLFace(array));
			}
			// topArray stays public so that GLMap.getNode can hit-test this top ring.
			topArray[i*3]=x1;
			topArray[i*3+1]=y1;
			topArray[i*3+2]=topZ*rate;
		}
		topFace=new GLFace(topArray,true);
		if(polygon.Type==Polygon.商铺){
			otherColor=new float[]{0.0f,160f/255f,234f/255f,0.9f};
			topColor=new float[]{0.0f,117/255f,194/255f,0.9f};
		}
		else if(polygon.Type==Polygon.厕所){
			otherColor=new float[]{0.f,160f/255f,234f/255f,0.9f};
			topColor=new float[]{0.f,117/255f,194/255f,0.9f};
		}else {
			otherColor=new float[]{0.f,160f/255f,234f/255f,0.9f};
			topColor=new float[]{0,0,0f,0.9f};
		}
	}
	public void draw(GL10 gl) {
		if(Status==STATUS_HIGHTLIGHT)
			gl.glColor4f(1f,0.945f,0f,1f);
		else if(Status==STATUS_MYLOCATION)
			gl.glColor4f(1f,0.945f,0.5f,0.7f);
		else	
			gl.glColor4f(topColor[0],topColor[1],topColor[2],topColor[3]);
		topFace.draw(gl);
		
		if(Status==STATUS_HIGHTLIGHT)
			gl.glColor4f(0.88f,0.84f,0f,1f);
		else if(Status==STATUS_MYLOCATION)
			gl.glColor4f(0.88f, 0.84f, 0.0f,1f);
		else
			gl.glColor4f(otherColor[0],otherColor[1],otherColor[2],otherColor[3]);
		
		for(GLFace f : wallList)
		  f.draw(gl);
	}
    float[] otherColor;
    float[] topColor;
}
