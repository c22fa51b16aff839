/*
 * Holds a flat face as GL_FIXED vertex data drawn as triangle fans, three ints to a vertex. The
 * one-argument form keeps the array as a single fan. With needSplit, the outline is rebuilt as a
 * Polygon and cut by split into several fans stored in bfList, and draw then issues one
 * glDrawArrays per fan.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.Model.Line;
import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Polygon;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLFace extends GLUI {
	IntBuffer bf;
	List<IntBuffer> bfList;
	
	public GLFace(int[] array){
	     this(array,false);
	}
	
	/**
	 * With needSplit, the x,y pairs form a polygon that is cut into fans. Every vertex takes the z
	 * of the first vertex, array[2].
	 */
	public GLFace(int[] array,boolean needSplit){
		if(needSplit){
			ArrayList<Point> plist=new ArrayList<Point>();
			for(int i=0;i<array.length;i+=3)
				plist.add(new Point(array[i],array[i+1]));
			Polygon polygon=new Polygon(plist);
			bfList=new ArrayList<IntBuffer>();
			split(polygon,array[2]);
		}else{
			bf=parseBuffer(array);
		}
	}
	public void draw(GL10 gl) {
		if(bf!=null){
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, bf);
			gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0,bf.limit()/3);
		}else{
			for(IntBuffer b : bfList){
		      gl.glVertexPointer(3, GL10.GL_FIXED, 0, b);
			  gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0,b.limit()/3);
			}
		}
	}
	// Cuts the polygon into pieces drawable as triangle fans and adds each to bfList
	private void split(Polygon polygon,int height){
		ArrayList<Line> list=polygon.lines;
		if(list.size()==0)
			return;
		// A three-line polygon is one triangle, so its three start points form the last fan and
		// end the recursion.
		if(list.size()==3){
			List<Point> plist=new ArrayList<Point>();
			for(int i=0;i<list.size();i++)
				plist.add(list.get(i).getStart());	
			addToBuffer(plist,height);
			return;
		}
		// Looks for a hub vertex i whose chords to vertices i+2 onward are valid. A chord fails
		// when hasNode reports the connector or its midpoint lies outside the polygon.
		for(int i=0;i<list.size()-2;i++){
			Point p1=list.get(i).getStart();
			boolean isfinish=true;
			for(int j=i+2;j<list.size();j++){
				Point p2=list.get(j).getStart();
				Line connector=new  Line(p1,p2);
				if(polygon.hasNode(connector) || !polygon.isIn((p1.X+p2.X)/2, (p1.Y+p2.Y)/2)){
					if(j>i+2){
						List<Point> plist=new ArrayList<Point>();
						// Cuts vertices i..j-1 off as one fan. With i=0 and j=4 it collects
						// v0,v1,v2,v3 and removes the first three lines, and the chord v0-v3
						// inserted below closes the rest, which is split again.
						for(int k=j;k>i;k--){
							plist.add(list.get(i).getStart());
							if(i<k-1)
								list.remove(i);
						}
						list.add(i, new Line(p1,plist.get(plist.size()-1)));
						addToBuffer(plist,height);
						split(new Polygon(list),height);
						return;
					}else{
						// When the very first chord fails there is no fan at i, so the next vertex
						// is tried.
						isfinish=false;
						break;
					}
				}
			}
			// Every chord from i was valid, so vertices i to the end form one fan, and a line from
			// p1 to the last vertex closes what is left.
			if(isfinish){
				List<Point> plist=new ArrayList<Point>();
				for(int k=list.size()-1;k>=i;k--){	
				    plist.add(list.get(i).getStart());
				    if(i<k)
				    	list.remove(i);
				}
				list.add(i, new Line(p1,plist.get(plist.size()-1)));
				addToBuffer(plist,height);
				split(new Polygon(list),height);
				return;				
			}
		}
	}
	
	private void addToBuffer(List<Point> plist,int height){	
	 // Every point gets the same height, so each fan is flat.
	 int[] array=new int[plist.size()*3];
	 for(int i=0;i< plist.size();i++){
		 array[i*3]=plist.get(i).X;
		 array[i*3+1]=plist.get(i).Y;
		 array[i*3+2]=height;
	  }
	  bfList.add(parseBuffer(array));
	}
	
}
