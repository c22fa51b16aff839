/*
 * Turns a polyline of Point3Ds into a dashed path of flat quads and reveals it one dash per frame.
 * The constructor scales the given points in place by rate. startDraw requests redraws through the
 * view, and each draw adds one more dash until all are shown.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.MapGLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLPath extends GLUI {
   ArrayList<GLFace> faceList=new ArrayList<GLFace>();
   int shownCount;
   MapGLSurfaceView view;
   
   public GLPath(ArrayList<Point3D> pList,MapGLSurfaceView view){
	  this.view=view;
	  for(int i=0;i<pList.size();i++){
		  Point3D p=pList.get(i);
		  p.X=p.X*rate;
		  p.Y=p.Y*rate;
		  p.Z=p.Z*rate;
	  }
	  final int width=327*3;
	  for(int i=1;i<pList.size();i++){
		  Point3D s=pList.get(i-1);
		  Point3D e=pList.get(i);
		  int length=Math.max(Math.max(Math.abs(s.X-e.X),Math.abs(s.Y-e.Y)),Math.abs(s.Z-e.Z));
		  // There is one dash per 40 map units of the longest axis. A 200-unit segment along y
		  // gives num=5, a step of 40 and a dash of 20 units, widened by ±width along x because
		  // dash[0] is below rate.
		  int num=Math.round(length/(float)(40*rate));
		  if(num==0) continue;
		  int[] step={(e.X-s.X)/num,(e.Y-s.Y)/num,(e.Z-s.Z)/num};
		  int[] dash={(e.X-s.X)*3/(4*num),(e.Y-s.Y)/(2*num),(e.Z-s.Z)/(2*num)};
		  for(int j=0;j<num;j++){
			  int x=s.X+step[0]*j;
			  int y=s.Y+step[1]*j;
			  int z=s.Z+step[2]*j;
			  if(Math.abs(dash[0])<rate){
				  int array[]={x+width,y,z,x-width,y,z,
						  x-width+dash[0],y+dash[1],z+dash[2],
						  x+width+dash[0],y+dash[1],z+dash[2]};
				  faceList.add(new GLFace(array));
			  }else{
				  int array[]={x,y-width,z,x,y+width,z,
						  x+dash[0],y+width+dash[1],z+dash[2],
						  x+dash[0],y-width+dash[1],z+dash[2]
				  };
				  faceList.add(new GLFace(array));
			  }
		  }
	  }
   }
   
   public void startDraw(){
	   if(shownCount==faceList.size())
		   shownCount=0;
	   // Starting from the first unshown face, each face calls reflash with 200*i.
	   for(int i=shownCount;i<faceList.size();i++)
		  view.reflash(200*i);
   }
	
    public void draw(GL10 gl) {
	  gl.glColor4f(1f,1f,0f,1f);
	  if(shownCount<faceList.size())
	    	shownCount++;
	  for(int i=0;i<shownCount;i++)
		   faceList.get(i).draw(gl);
    }


}
