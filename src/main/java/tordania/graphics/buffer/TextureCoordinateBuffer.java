/*
 * Holds texture coordinates on the host and moves them into an OpenGL ES 2.0 array buffer. The
 * lifecycle is the same as NormalBuffer's: allocate a native-order FloatBuffer of count floats,
 * fill it, then upload, which creates the GL buffer and stamps it with the context reset count.
 * Beyond that, it can be sized without data, take a whole FloatBuffer, and rewrite part of the
 * uploaded GL buffer in place with updateSubData. delete and finalize release the handle only
 * while its stamp matches the current reset count.
 */
package tordania.graphics.buffer;

import android.opengl.GLES20;
import android.util.Log;

import errorlog.ErrorFile;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;

import com.garranor.BitmapManager;

import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureCoordinateBuffer {
	private int handle=-1;
	private int contextId=-1;
	private int target=GLES20.GL_ARRAY_BUFFER;
	private int usage=GLES20.GL_STATIC_DRAW;
	private int elementSize=4;
	public FloatBuffer buffer;
	public int count;
	public float[] data;

	public TextureCoordinateBuffer() {
		
	}
	
	/**
	 * Sets the size without host data, so fill the buffer with writeData or writeBuffer rather
	 * than copyData.
	 */
	public TextureCoordinateBuffer(int numEntries) {
		this();
		this.count=numEntries;
	}
	
	public TextureCoordinateBuffer(float[] data) {
		this();
		this.data=data;
		count=this.data.length;
	}
	
	public void allocate() {
		if (count==0) 
			throw new RuntimeException("Cannot allocate zero-sized buffer."); 
		
		buffer=BitmapManager.allocateBuffer(count*elementSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
	
	
	public void setPosition(int position) {
		buffer.position(position);
	}
	
	/**
	 * offset and count are in floats and are converted to bytes. For example, offset 8 and count 4
	 * rewrite bytes 32 to 47. Does nothing unless MeshRenderer.useVbo is set. Passing unbind false
	 * leaves the buffer bound for a following call.
	 */
	public void updateSubData(Buffer source,int offset,int count,boolean unbind) {
		if (MeshRenderer.useVbo) {
			GLES20.glBindBuffer(target, this.handle);
			// Needs upload to have run, so that handle names a GL buffer whose size covers offset
			// plus count.
			GLES20.glBufferSubData(target, offset*elementSize, count*elementSize,source);
			if (unbind) 
				GLES20.glBindBuffer(target, 0);
		}
	}
	
	public void writeBuffer(FloatBuffer source) {
		// Copies source's remaining floats and advances both positions; more than this buffer's
		// remaining space throws BufferOverflowException.
		buffer.put(source);
	}
	
	public void writeData(float[] data) {
		buffer.put(data);
	}
	
	public void upload() {
		if (this.buffer==null) 
			throw new RuntimeException("TextureCoordinateBuffer is null");
		int[] handles=new int[1];
		GLES20.glGenBuffers(1, handles,0);
		this.handle=handles[0];
		if (handle<0) {
			ErrorFile.logger.error("Error creating texture buffer object. Handle is "+handle);
		}
		
		// Rewinds so the whole buffer is sent, whatever position earlier writes left behind.
		buffer.position(0);
		GLES20.glBindBuffer(this.target, this.handle);
				
		GLES20.glBufferData(target,this.count*elementSize,buffer,usage);	
		// The stamp that getContextId exposes and that delete and finalize compare against.
		contextId=ContextManager.getResetCount();
		
		GLES20.glBindBuffer(this.target, 0);
	}
	
	public int getContextId() {
		return this.contextId;
	}
	
	public void bind() {
		GLES20.glBindBuffer(target, this.handle);
	}
	
	public void unbind() {
		GLES20.glBindBuffer(target, 0);
	}
	
	public void copyData() {
		buffer.put(this.data);
	}
	
	public void releaseData() {
		this.data=null;
	}
	
	@Override
	public void finalize() {
		try {
			super.finalize(); 
			if (this.handle!=0) {
				// The stamp must match, so handles from a lost context are not queued for
				// deletion.
				if (this.contextId==ContextManager.getResetCount()) {
					GlBufferUtil.queueBuffer(this.handle);
				}
			}
		}
		catch (Throwable t) {
			Log.e("Buffer", "finalize(): "+t.getMessage());
		}
	}
	
	public void delete() {
		if (handle!=0) {
			// Decrementing the stamp after deletion makes later delete or finalize calls skip the
			// handle.
			if (this.contextId==ContextManager.getResetCount()) {
				int[] handleList={handle};
				GLES20.glDeleteBuffers(1, handleList, 0);
				this.contextId--;
			}
		}
	}
	
	
}
