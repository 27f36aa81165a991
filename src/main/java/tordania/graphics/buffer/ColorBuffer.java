/*
 * Holds a mesh's per-vertex colour floats in three forms: a host array, a native-order direct
 * buffer and a GL array buffer object. Calls go in this order: construct with the array, allocate,
 * fillFromData, then upload. After that, bind attaches the buffer for drawing, and delete or
 * finalize releases the GL object. upload records ContextManager's reset count, and the GL object
 * is released only while that count is unchanged.
 */
package tordania.graphics.buffer;

import android.opengl.GLES20;
import android.util.Log;

import com.garranor.BitmapManager;
import errorlog.ErrorFile;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ColorBuffer {

    public float[] data;
    public FloatBuffer buffer;
    public int count;

    private int handle = -1;
    private int contextId = -1;

    private int target = GLES20.GL_ARRAY_BUFFER;
    private int usage = GLES20.GL_STATIC_DRAW; // Takes value GL_STREAM_DRAW, GL_STATIC_DRAW, or GL_DYNAMIC_DRAW
    private int elementSize = 4; // size of each float in bytes

    public ColorBuffer() {}

    public ColorBuffer(float[] data) {
        this();
        this.data = data;
        // count is the number of floats, not of vertices; at four floats per colour, 3 vertices
        // give 12.
        count = this.data.length;
    }

    public void allocate() {
        if(count == 0) throw new RuntimeException("Cannot allocate zero-sized buffer.");

         // The size is in bytes, so 12 floats take 48 bytes; native byte order is what GL reads
         // the floats in.
         buffer = BitmapManager.allocateBuffer(count * elementSize)
                 .order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setPosition(int position) {
        buffer.position(position);
    }

    public void putBuffer(FloatBuffer buff) {
        buffer.put(buff);
    }

    public void upload() {
        if (buffer == null) throw new RuntimeException("ColorBuffer is null");

        int[] handlePtr = new int[1];
        GLES20.glGenBuffers(1, handlePtr, 0);

        handle = handlePtr[0];

        if(handle < 0) ErrorFile.logger.logMessage("Error creating color buffer object. Handle is " + handle);

        // glBufferData reads from the buffer's current position, so rewinding after fillFromData
        // makes every written float part of the upload.
        buffer.position(0);

        GLES20.glBindBuffer(target, handle);
        GLES20.glBufferData(target, count * elementSize, buffer, usage);
        contextId = ContextManager.getResetCount();

        GLES20.glBindBuffer(target, 0);
    }

    public void bind() {
        GLES20.glBindBuffer(target, handle);
    }

    public void fillFromData() {
        buffer.put(data);
    }

    public void delete() {
        if(handle != 0 && contextId == ContextManager.getResetCount()) {
            GLES20.glDeleteBuffers(1, new int[]{ handle }, 0);
            // Lowering contextId makes it differ from the reset count, so a second delete or the
            // finalizer will not release the same handle again.
            contextId--;
        }
    }

    @Override
    public void finalize() {
        try {
            super.finalize();

            // Finalizers run on the collector's thread, not the GL thread, so the handle goes to
            // GlBufferUtil.queueBuffer rather than to glDeleteBuffers here.
            if(handle != 0 && contextId == ContextManager.getResetCount())
                GlBufferUtil.queueBuffer(handle);

        } catch (Throwable t) {
            Log.e("Buffer", "finalize(): " + t.getMessage());
        }
    }
}
