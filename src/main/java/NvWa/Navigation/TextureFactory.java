/*
 * Uploads one bitmap per facility type constant as an OpenGL ES texture and keeps the resulting
 * ids in the static TextureMap, keyed by that type. initTexture must run with the GL10 that will
 * draw before getTextureId is called. It must run again for a new GL context, since texture ids
 * belong to a single context.
 */
package NvWa.Navigation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import com.obronix.expositionapp.R;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

public class TextureFactory {

	public static final Byte 扶梯 = 1;
	public static final Byte 楼梯 = 2;
	public static final Byte 升降梯 = 3;
	public static final Byte 天桥 = 4; 
	public static final Byte 出口 = 5; 
	public static final Byte 厕所 = 6; 

	/**
	 * Filled only by initTexture, and its keys are the Byte constants above.
	 */
	public static HashMap<Byte, Integer> TextureMap = new HashMap<Byte, Integer>();
	
	public static int getTextureId(Byte type)
	{
		return TextureMap.get(type);
	}

	public static void initTexture(Context context,GL10 gl) {
		// Clearing first drops ids from an earlier context. An exception inside the loop leaves
		// only the types loaded so far.
		TextureMap.clear();
		HashMap<Byte, Integer> fileMap = new HashMap<Byte, Integer>();
		fileMap.put(扶梯, R.drawable.futi);
		fileMap.put(楼梯, R.drawable.louti);
		fileMap.put(升降梯, R.drawable.shengjiangti);
		fileMap.put(天桥, R.drawable.shengjiangti);
		fileMap.put(出口, R.drawable.shengjiangti);
		fileMap.put(厕所, R.drawable.shengjiangti);
		try {
			for (Byte key : fileMap.keySet()) {
				Bitmap bitmap = BitmapFactory.decodeResource(
						context.getResources(), fileMap.get(key));
				Bitmap scaled = BitmapOperater.scaleBitmap(bitmap);
				int textureId = bindTexture(gl, scaled);
				TextureMap.put(key, textureId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates one texture name, binds it with linear min and mag filtering, uploads the bitmap
	 * as level 0 and then recycles it, so the caller must not use the bitmap afterwards.
	 */
	public static int bindTexture(GL10 gl, Bitmap bitmap)
	{   
	    int[] tempTexture =new int[1];  
	    gl.glGenTextures(1, tempTexture, 0);   
	    gl.glBindTexture(GL10.GL_TEXTURE_2D, tempTexture[0]);      
	   
	    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);  
	    gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);   
	  
	    GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);  
	    bitmap.recycle();
	    
	    return tempTexture[0];
	}
	 
}
