/*
 * Keeps a mesh's triangle indices as a char array, a native-order direct buffer and a GL element
 * array buffer object. The life cycle matches the other attribute buffers: construct with data,
 * allocate, fillFromData or putData, upload, then bind at draw time. delete and finalize release
 * the handle only while ContextManager's reset count equals the one recorded at upload. clearData
 * lets the host array go once the data lives in the direct buffer.
 */
package tordania.graphics.buffer;

import android.opengl.GLES20;
import android.util.Log;

import com.garranor.BitmapManager;
import errorlog.ErrorFile;
import tordania.core.ContextManager;
import tordania.core.GlBufferUtil;

import java.nio.ByteOrder;
import java.nio.CharBuffer;

public class IndexBuffer {

    public char[] data;
    public CharBuffer buffer;
    public int count;

    private int handle = -1;
    private int contextId = -1;

    private int target = GLES20.GL_ELEMENT_ARRAY_BUFFER;
    private int usage = GLES20.GL_STATIC_DRAW; // Takes value GL_STREAM_DRAW, GL_STATIC_DRAW, or GL_DYNAMIC_DRAW
    private int elementSize = 2; // size of each index in bytes

    public IndexBuffer() {}

    public IndexBuffer(char[] data) {
        this();
        this.data = data;
        // count is the number of indices; a single triangle gives 3.
        count = this.data.length;
    }

    public void allocate() {
        if(count == 0) throw new RuntimeException("Cannot allocate zero-sized buffer.");

        // Each char index takes 2 bytes, so 6 indices need 12 bytes. Java chars are unsigned
        // 16-bit values, which matches the GL_UNSIGNED_SHORT type used at draw time.
        buffer = BitmapManager.allocateBuffer(count * elementSize)
                .order(ByteOrder.nativeOrder()).asCharBuffer();
    }

    public void setPosition(int position) {
        buffer.position(position);
    }
    public void putData(char[] data) {
        buffer.put(data);
    }

    public void upload() {
        if (buffer == null) throw new RuntimeException("IndexBuffer is null");

        int[] handlePtr = new int[1];
        GLES20.glGenBuffers(1, handlePtr, 0);

        handle = handlePtr[0];

        if(handle < 0) ErrorFile.logger.logMessage("Error creating index buffer object. Handle is " + handle);

        // The upload reads from the current position, so the buffer is rewound to include every
        // index written.
        buffer.position(0);

        GLES20.glBindBuffer(target, handle);
        GLES20.glBufferData(target, count * elementSize, buffer, usage);
        contextId = ContextManager.getResetCount();

        // Unbinding keeps later element-buffer calls from landing in this object.
        GLES20.glBindBuffer(target, 0);
    }

    public void bind() {
        GLES20.glBindBuffer(target, handle);
    }

    public void fillFromData() {
        buffer.put(data);
    }

    public void clearData() {
        // Only the host array is dropped; the direct buffer and GL object stay. fillFromData and
        // MeshRenderer.copy both read data, so they need it set again afterwards.
        data = null;
    }

    public void delete() {
        if((handle != 0) && (contextId == ContextManager.getResetCount())) {
            GLES20.glDeleteBuffers(1, new int[] { handle }, 0);
            // After the decrement, contextId no longer matches the reset count, so later delete or
            // finalize calls skip this handle.
            contextId--;
        }

    }

    @Override
    public void finalize() {
        try {
            super.finalize();

            // Handles from an earlier context generation are left alone. A live one is handed to
            // GlBufferUtil.queueBuffer, because a finalizer does not run on the GL thread.
            if(handle != 0 && contextId == ContextManager.getResetCount())
                GlBufferUtil.queueBuffer(handle);

        } catch (Throwable t) {
            Log.e("Buffer", "finalize(): " + t.getMessage());
        }
    }
}
