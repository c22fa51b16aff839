/*
 * Builds a textured quad for a map icon at a Point3D, plus a double-size copy using the same
 * texture. draw binds the texture and draws one of the two, so the caller must enable texturing
 * and supply texture coordinates first.
 */
package NvWa.Navigation.GLUI;

import NvWa.Navigation.TextureFactory;

import javax.microedition.khronos.opengles.GL10;

public class GLImgMark extends GLUI {
	GLFace face;
	GLFace bigFace;
	int textureId;
	public GLImgMark(Point3D pp,int width,int height,int textureId){
		this.textureId=textureId;
		
		face=createFace(pp,width,height);
		bigFace=createFace(pp,width*2,height*2);
	}
	public GLImgMark(Point3D pp,int width,int height,byte imgId){
	     this(pp,width,height,TextureFactory.getTextureId(imgId));
	     // Type is set only here, so GLMap can match marks against the current image id.
	     Type=imgId;
	}
	public byte Type;
	
	private 	GLFace createFace(Point3D pp,int width,int height){
	    // For height 32 and width 32, the quad spans x±11.2, y±16, and z from Z+10 up to Z+32.4.
	    int x1=(int) (rate*(pp.X-height*0.35));
		int x2=(int) (rate*(pp.X+height*0.35));  
		int y1=(pp.Y-width/2)*rate;
		int y2=(pp.Y+width/2)*rate; 
		int z1=(pp.Z+10)*rate;
		int z2=(int) (rate*(pp.Z+height*0.7+10));		
		int[] array={x1,y1,z2,x1,y2,z2,x2,y2,z1,x2,y1,z1};
		return new GLFace(array);
	}
	
	public void draw(GL10 gl,boolean big){
		gl.glFrontFace(GL10.GL_CW);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		if(big)
			bigFace.draw(gl);
		else
			face.draw(gl);
	}
	public void draw(GL10 gl) {
		draw(gl,false);
	}
}
