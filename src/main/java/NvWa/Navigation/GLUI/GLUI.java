/*
 * Base class for drawable map parts. Each subclass implements draw and shares the rate scale and
 * the helpers that copy arrays into GL buffers.
 */
package NvWa.Navigation.GLUI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public abstract class GLUI {
	static final int rate=327;
	public static IntBuffer parseBuffer(int[] array){
		// GL needs direct, native-order buffers to read from, and position 0 makes it start at the
		// first element.
		ByteBuffer bb=ByteBuffer.allocateDirect(array.length*4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer bf=bb.asIntBuffer();
		bf.put(array);
		bf.position(0);	
		return bf;
	}
	
	public static FloatBuffer parseBuffer(float[] array){
		ByteBuffer bb=ByteBuffer.allocateDirect(array.length*4);
		bb.order(ByteOrder.nativeOrder());
		FloatBuffer bf=bb.asFloatBuffer();
		bf.put(array);
		bf.position(0);	
		return bf;
	}
	
	public static ByteBuffer parseBuffer(byte[] array){
		ByteBuffer bb=ByteBuffer.allocateDirect(array.length);
		bb.put(array);
		bb.position(0);
		return bb;
	}
    
    public abstract void draw(GL10 gl);


}
