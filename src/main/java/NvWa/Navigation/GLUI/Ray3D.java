/*
 * Intersects a ray through two points with a horizontal plane, using rate to hold dX/dZ and dY/dZ.
 * With start (0,0,100) and p2 (10,0,90), getPoint(0) gives x=100. Planes above start return null.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.Model.Point;

public class Ray3D {
	  Point3D start=null;
	  float[] rate=new float[2];
	  public Ray3D(Point3D p1,Point3D p2){
		start=p1;
		
		float ratez=p1.Z-p2.Z;
		
		rate[0]=(p1.X-p2.X)/ratez;
		rate[1]=(p1.Y-p2.Y)/ratez;
	}
	  public Point getPoint(int z){
		  Point p=new Point();
		  if(z>start.Z){
			  p=null; 
		  }else{
			  if(rate[0]==0)
				 p.X=start.X;
			  else
			     p.X=(int) ((z-start.Z)*rate[0]+start.X);
			  if(rate[1]==0)
				 p.Y=start.Y;
			  else
			   p.Y=(int) ((z-start.Z)*rate[1]+start.Y);
		  }
		  return p;
	  }
}
