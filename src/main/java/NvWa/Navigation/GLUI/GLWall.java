/*
 * Extrudes each line of a Wall into a vertical quad between bottomHeight and topHeight. It uses
 * the same offsets and y flip as GLArea and draws all quads in one color.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Wall;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLWall extends GLUI {
	ArrayList<GLFace> faceList=new ArrayList<GLFace>();
	int color;
	public GLWall(Wall wall,int bottomHeight,int topHeight,int color,int offsetX,int offsetZ){
		this.color=color;
	    for(int i=0;i<wall.lines.size();i++){
	    	 Point p1=wall.lines.get(i).getStart();
	    	 Point p2=wall.lines.get(i).getEnd();
	    	 int x1=(p1.X-offsetX)*rate; 
				int y1=(offsetZ-p1.Y)*rate;
				int x2=(p2.X-offsetX)*rate; 
				int y2=(offsetZ-p2.Y)*rate;
				int t=topHeight*rate;
				int b=bottomHeight*rate;
				int[] array={x1,y1,t,x2,y2,t,x2,y2,b,x1,y1,b};
				faceList.add(new GLFace(array));
	    }
	}
	
	public void draw(GL10 gl){
		// color is packed as 0xRRGGBB, so 0x969596 gives red 0x96=150, drawn as 150/255. Alpha is
		// always 1.
		gl.glColor4f(((color>>16)&0x000000ff)/255f, ((color>>8)&0x000000ff)/255f, (color&0x000000ff)/255f,1f);
		for(GLFace f : faceList)
		   f.draw(gl);
	}
}
