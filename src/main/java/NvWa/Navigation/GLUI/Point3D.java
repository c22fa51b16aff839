/*
 * Mutable integer point; GLPath scales its fields in place.
 */
package NvWa.Navigation.GLUI;

public class Point3D {
	public int X,Y,Z;
	public Point3D(int x,int y,int z){
		X=x;Y=y;Z=z;
	}
}
