/*
 * Assembles one floor for rendering. The border outline becomes a translucent top face at height.
 * Each plain Polygon area becomes a GLArea and each Wall a GLWall, all shifted so that x is offset
 * by Width/2 and offset, and y is flipped about Height/2. Icons and the floor label need a GL
 * context, so they are built lazily on the first draw. getNode hit-tests a picking ray against the
 * floor outline and then against the areas.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.BitmapOperater;
import NvWa.Navigation.Model.Area;
import NvWa.Navigation.Model.ChannelNode;
import NvWa.Navigation.Model.Point;
import NvWa.Navigation.Model.Polygon;
import NvWa.Navigation.Model.Wall;
import NvWa.Navigation.TextureFactory;
import NvWa.Navigation.VMap;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLMap extends GLUI {
	GLFace topFace=null;
	GLImgMark markFace=null;
	public int[] topArray=null;
	public List<GLArea> areaList=new ArrayList<GLArea>();
	List<GLUI> obstacleList=new ArrayList<GLUI>();
	List<GLImgMark> markList;
	public VMap map; 
	int offsetX,offsetZ;
	
	public GLMap(VMap map,int height,int offset){
		this.map=map;
		int t=height*rate;
		offsetX=offset;
		offsetZ=height;
		topArray=new int[map.border.lines.size()*3];
		
		for(int i=0;i<map.border.lines.size();i++){
			Point here=map.border.lines.get(i).getStart();
			int x=(here.X-map.Width/2+offset)*rate;
			int y=(map.Height/2-here.Y)*rate;
			topArray[i*3]=x;
			topArray[i*3+1]=y;
			topArray[i*3+2]=t;
		}
		topFace=new GLFace(topArray,true);
		
		for(Area area : map.Areas){
			// getClass().equals matches exact classes only, so subclasses of Polygon or Wall are
			// skipped. Obstacles get equal bottom and top, making a flat face one unit above the
			// floor with no walls, while other polygons rise 10 units.
			if(area.getClass().equals(Polygon.class)){
				Polygon pl= (Polygon) area;
				if(pl.Type==Polygon.障碍物){
					GLArea glarea=new GLArea(pl, height+1, height+1,map.Width/2-offset,map.Height/2);
					obstacleList.add(glarea);
				}else if(pl.Type==Polygon.厕所){
					GLArea glarea=new GLArea(pl, height, height+10,map.Width/2-offset,map.Height/2);
					areaList.add(glarea);
				}else {
					GLArea glarea=new GLArea(pl, height, height+10,map.Width/2-offset, map.Height/2);
					areaList.add(glarea);
				}
			}else if(area.getClass().equals(Wall.class)){	
				// Passing Width/2-offset as offsetX gives X-Width/2+offset, the same mapping the
				// border uses.
				GLWall wall=new GLWall((Wall)area, height,height+15,0x969596,map.Width/2-offset, map.Height/2);
				obstacleList.add(wall);
			}
		}
	}
	
	public GLArea getNode(Ray3D ray){
		// The ray is cut at the floor top z, topArray[2], and only x,y rings are compared. The
		// area tops' extra height is therefore ignored, and the first area in list order wins.
		Point p=ray.getPoint(topArray[2]);
		if(p==null || !hasNode(p, topArray))
			return null;
		for(GLArea a : areaList){
			if(hasNode(p, a.topArray))
				return a;
		}
		return null;
	}
	
	boolean hasNode(Point p,int[] array){
		// The Polygon is rebuilt from the vertex array on every call.
		ArrayList<Point> plist=new ArrayList<Point>();
	    for(int i=0;i<array.length;i+=3)
		     plist.add(new Point(array[i],array[i+1]));
	    Polygon area=new Polygon(plist);
	    return area.isIn(p.X,p.Y);
	}
	
	void initTexture(GL10 gl){
		 markList=new ArrayList<GLImgMark>();
		 for(Area area : map.Areas){
				if(area.getClass().equals(Polygon.class)){
					if(((Polygon)area).Type==Polygon.厕所){
						for(Point here :  ((Polygon)area).Doors){
							// Marks take unscaled map units, because GLImgMark multiplies by rate
							// itself.
							Point3D p=new Point3D(here.X-map.Width/2+offsetX,map.Height/2-here.Y,offsetZ);
							GLImgMark mark=new GLImgMark(p, 32, 32, TextureFactory.厕所);
							markList.add(mark);
						}
					}
				}
		 }
		  for(ChannelNode node : map.Exports){	
			  Point3D p=new Point3D(node.X-map.Width/2+offsetX,map.Height/2-node.Y,offsetZ);
			  Byte imgId;
				switch(node.Type){
					case ChannelNode.楼梯:
						 imgId=TextureFactory.楼梯;
						break;
					case ChannelNode.升降梯:
						 imgId=TextureFactory.升降梯;
						 break;
					case ChannelNode.扶梯:
						 imgId=TextureFactory.扶梯;
						 break;
					// Node types not listed above fall back to the 楼梯 image.
					default: 
						 imgId=TextureFactory.楼梯;
				}
				GLImgMark mark=new GLImgMark(p, 32, 32, imgId);
				markList.add(mark);
			}
		 // The floor label is Building, Floor and "F" concatenated and drawn into a 128x64 bitmap
		 // texture.
		 int textureId=TextureFactory.bindTexture(gl,
				    BitmapOperater.createFontMap(128, 64, map.Building+""+map.Floor+"F"));
		 markFace=new GLImgMark(new Point3D(offsetX-map.Width/2, 0, offsetZ), 60*2, 30*2, textureId);
	}
	/**
	 * Shared corner coordinates, in the same order as the four vertices of each GLImgMark face.
	 */
	private static FloatBuffer texcoordBf=parseBuffer(new float[]{0,0,1,0,1,1,0,1});
	
	public void draw(GL10 gl) {
		draw(gl,(byte)0);
	}
	public void draw(GL10 gl,byte current) {
		
		gl.glColor4f(0.875f,0.69f, 0.7333f,0.5f);
		topFace.draw(gl);
		
		for(GLArea a : areaList)
			a.draw(gl);
		
		for(GLUI o : obstacleList)
			o.draw(gl);
		
		// Runs once, on the first draw, because bindTexture needs gl.
		if(markList==null)
			initTexture(gl);
		
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texcoordBf);
		// White leaves texture colors unchanged under the default modulate mode.
		gl.glColor4f(1f,1f,1f,1f);
		
		markFace.draw(gl);
		
		for(GLImgMark mark : markList){
			// Marks whose Type equals current switch between big and normal every 500 ms. At 1250
			// ms, 1250/500=2 is even, so the mark is big; at 1700 ms the value is 3, so it is
			// normal.
			if(current==mark.Type)
				mark.draw(gl,(System.currentTimeMillis()/500)%2==0);
			else
				mark.draw(gl);
		}

		// Texture state is switched off so that later untextured draws are unaffected.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
