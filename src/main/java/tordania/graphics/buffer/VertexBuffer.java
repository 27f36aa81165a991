/*
 * Keeps float vertex data in a native-order FloatBuffer and uploads it to an OpenGL ES 2.0 array
 * buffer object. Callers set size, either through the array constructor or the public field, then
 * call allocate, fill the buffer with putData or fill, and finally call create. create rewinds and
 * uploads the whole buffer and records the context reset count. delete and finalize compare
 * against that count and free the handle only while it still matches.
 */
package tordania.graphics.buffer;

import android.util.Log;

import com.garranor.BitmapManager;

import errorlog.ErrorFile;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import static android.opengl.GLES20.GL_ARRAY_BUFFER;
import static android.opengl.GLES20.GL_STATIC_DRAW;
import static android.opengl.GLES20.glBindBuffer;
import static android.opengl.GLES20.glBufferData;
import static android.opengl.GLES20.glDeleteBuffers;
import static android.opengl.GLES20.glGenBuffers;

public class VertexBuffer {
    /**
     * Stays -1 until create records the reset count. delete decrements it afterwards.
     */
    private int contextId = -1;
    private int handle = -1;
    public int size;
    private int target = GL_ARRAY_BUFFER;
    private int usage = GL_STATIC_DRAW;
    private int bytesPerFloat = 4;

    public float[] data;
    public FloatBuffer buffer;

    public VertexBuffer() { }

    public VertexBuffer(float[] data) {
        this();
        this.data = data;
        this.size = this.data.length;
    }

    public void allocate() {
        if (size == 0)
            throw new RuntimeException("Cannot allocate zero-sized buffer.");
        // The allocation is sized in bytes, so size floats times 4. For example, size 9 gives 36
        // bytes, viewed as 9 floats.
        buffer = BitmapManager.allocateBuffer(size * bytesPerFloat).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setPosition(int position) {
        buffer.position(position);
    }

    public void fill(float[] temp) {
        buffer.put (temp);
    }


    public void create() {
        if (buffer == null)
            throw new RuntimeException("VertexBuffer is null");
        // glGenBuffers writes one new buffer name into arr[0].
        int []arr = new int[1];
        glGenBuffers(1, arr, 0);
        handle = arr[0];
        if (handle < 0)
            ErrorFile.logger.log("Error creating vertex buffer object. Handle is " + handle);

        // glBufferData reads from the buffer's current position, so after filling it must be
        // rewound to 0 or the upload would start past the data.
        buffer.position(0);
        glBindBuffer(target, handle);
        // Uploads size * 4 bytes, so size floats must be available from position 0.
        glBufferData(target, this.size * bytesPerFloat, buffer, this.usage);
        contextId = ContextManager.getResetCount();
        // Unbinding stops later array-buffer calls from changing this object.
        glBindBuffer(target, 0);

    }

    public void bind() {
        glBindBuffer(target, handle);
    }

    public void putData() {
        buffer.put(this.data);
    }

    public int getPosition() {
        return buffer.position();
    }

    public void releaseData() {
        data = null;
    }

    @Override
    public void finalize() {
        try {
            super.finalize();
            if (handle == 0) return;
            if (contextId != ContextManager.getResetCount()) return;
            // The finalizer does not delete the handle directly. It hands the handle to
            // GlBufferUtil's queue.
            GlBufferUtil.queueBuffer(handle);
        }
        catch (Throwable e) {
            Log.e("Buffer", "finalize(): " + e.getMessage());
        }
    }

    public void delete() {
        if (handle == 0) return;
        if (contextId != ContextManager.getResetCount()) return;
        int []arr = { handle };
        glDeleteBuffers(1, arr, 0);
        // After this, contextId no longer equals the reset count, so a second delete or a later
        // finalize returns early and the name is not freed twice.
        contextId --;
    }


}
