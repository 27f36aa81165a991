/*
 * Draws one indexed mesh from up to five buffers (positions, texture coordinates, normals, colours
 * and indices) and manages their life cycle. Data comes in through setData or initialize, moves
 * into direct buffers through allocateBuffers and fillBuffers, and reaches GL in uploadBuffers.
 * draw calls uploadBuffers lazily whenever ContextManager's reset count differs from the one last
 * recorded. draw then sets cull, blend, depth and shader state and takes one of three paths: plain
 * GLES20 with VBOs when gl is null, the wrapper with VBOs, or the wrapper with client arrays when
 * the static useVbo is off.
 */
package tordania.graphics.buffer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.AppContext;
import tordania.core.ContextManager;
import tordania.light.Light;
import tordania.material.MaterialManager;
import tordania.shader.ShaderProgram;
import tordania.transform.Transform;

public class MeshRenderer {

    /**
     * This flag is shared by every renderer. It picks the draw path, and it also decides whether
     * uploadBuffers creates GL objects and whether unbindBuffers clears bindings.
     */
    public static boolean useVbo = true;

    public VertexBuffer vertices;
    public TextureCoordinateBuffer texCoords;
    public NormalBuffer normals;
    public ColorBuffer colors;
    public IndexBuffer indices;

    /**
     * A scratch matrix that drawIndexedClientArrays reuses, first for model-view and then for
     * model-view-projection.
     */
    private float[] matrix = new float[16];

    /**
     * Holds the reset count recorded by the last uploadBuffers. The starting value -1 makes the
     * first draw upload, and deleteBuffers lowers it to force another upload.
     */
    private int lastContextId = -1;

    /**
     * These flags choose which optional buffers allocateBuffers, fillBuffers and uploadBuffers
     * touch; setData, initialize and copy set them.
     */
    public boolean hasNormals = true;
    public boolean hasTexCoords = true;
    public boolean hasColors = false;

    public boolean cullDisabled = false; // if true, cull face will be disabled
    public boolean depthTestEnabled = true;
    public boolean blendEnabled = true;

    /**
     * This is the buffer-object path using GLES20 directly. The transforms go only to
     * program.render, so unlike the client-array path it sets no matrix uniforms itself.
     */
    private void drawIndexed(RenderState batch, Transform world, Camera cam, Light light) {
        ShaderProgram program = AppContext.getShaders().getShader(batch.shaderId);
        program.render(world, cam, light);

        vertices.bind();
        // With stride 0 and offset 0, GL reads tightly packed xyz floats from the bound array
        // buffer, 3 per vertex.
        GLES20.glVertexAttribPointer(program.getHandles().positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(program.getHandles().positionHandle);

        // Normals are bound when the program reports isTransparent, colours when it reports isLit
        // and texture coordinates when it reports isTextured. Each of these needs its buffer
        // object to exist.
        if(program.isTransparent()) {
            normals.bind();
            GLES20.glVertexAttribPointer(program.getHandles().normalHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().normalHandle);
        }

        if (program.isTextured()) {
            texCoords.bind();
            GLES20.glVertexAttribPointer(program.getHandles().texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().texCoordHandle);

            AppContext.getTextures().selectMaterial(batch.getTextureHandle());
        } else {
            AppContext.getTextures().deselectCurrent();
        }

        if(program.isLit()) {
            colors.bind();
            GLES20.glVertexAttribPointer(program.getHandles().colorHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().colorHandle);
        }

        indices.bind();

        // With an element buffer bound, the last argument is a byte offset into it. getLayer
        // supplies the primitive mode and getFlags the index count, and the indices are read as
        // unsigned shorts to match IndexBuffer's 2-byte chars.
        GLES20.glDrawElements(batch.getLayer(), batch.getFlags(), GLES20.GL_UNSIGNED_SHORT, 0);

        unbindBuffers(batch);
    }

    /**
     * Runs the same sequence as drawIndexed, but pointer setup and the draw call go through the
     * AndroidGL20 wrapper; the arrays are still enabled through GLES20.
     */
    private void drawIndexedBuffered(AndroidGL20 gl, RenderState batch, Transform world, Camera cam, Light light) {
        ShaderProgram program = AppContext.getShaders().getShader(batch.shaderId);
        program.render(world, cam, light);

        vertices.bind();
        gl.glVertexAttribPointer(program.getHandles().positionHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(program.getHandles().positionHandle);

        if(program.isTransparent()) {
            normals.bind();
            gl.glVertexAttribPointer(program.getHandles().normalHandle, 3, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().normalHandle);
        }

        if (program.isTextured()) {
            texCoords.bind();
            gl.glVertexAttribPointer(program.getHandles().texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().texCoordHandle);

            AppContext.getTextures().selectMaterial(batch.getTextureHandle());
        } else {
            AppContext.getTextures().deselectCurrent();
        }

        if(program.isLit()) {
            colors.bind();
            gl.glVertexAttribPointer(program.getHandles().colorHandle, 4, GLES20.GL_FLOAT, false, 0, 0);
            GLES20.glEnableVertexAttribArray(program.getHandles().colorHandle);
        }

        indices.bind();
        gl.glDrawElements(batch.getLayer(), batch.getFlags(), GLES20.GL_UNSIGNED_SHORT, 0);

        unbindBuffers(batch);
    }

    /**
     * Client-array path: the attribute pointers are the direct buffers themselves, so each buffer
     * is rewound first, since GL reads from its current position. Attributes the program does not
     * use are disabled, so an array left enabled by an earlier draw is not read.
     */
    private void drawIndexedClientArrays(AndroidGL20 gl, RenderState batch, Transform world, Camera cam, Light light) {
        ShaderProgram program = AppContext.getShaders().getShader(batch.shaderId);
        program.render(world, cam, light);

        vertices.buffer.position(0);
        gl.glVertexAttribPointer(program.getHandles().positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertices.buffer);
        GLES20.glEnableVertexAttribArray(program.getHandles().positionHandle);

        if(program.isTransparent()) {
            normals.buffer.position(0);
            gl.glVertexAttribPointer(program.getHandles().normalHandle, 3, GLES20.GL_FLOAT, false, 0, normals.buffer);
            GLES20.glEnableVertexAttribArray(program.getHandles().normalHandle);
        } else {
            if (program.getHandles().normalHandle != 0) GLES20.glDisableVertexAttribArray(program.getHandles().normalHandle);
        }

        if (program.isTextured()) {
            texCoords.buffer.position(0);
            gl.glVertexAttribPointer(program.getHandles().texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texCoords.buffer);
            GLES20.glEnableVertexAttribArray(program.getHandles().texCoordHandle);

            AppContext.getTextures().selectMaterial(batch.getTextureHandle());
        } else {
            // Without texture coordinates, the material already current in MaterialManager is
            // selected again rather than deselected.
            AppContext.getTextures().selectMaterial(MaterialManager.currentId);
            if(program.getHandles().texCoordHandle != 0) GLES20.glDisableVertexAttribArray(program.getHandles().texCoordHandle);
        }

        if(program.isLit()) {
            colors.buffer.position(0);
            gl.glVertexAttribPointer(program.getHandles().colorHandle, 4, GLES20.GL_FLOAT, false, 0, colors.buffer);
            GLES20.glEnableVertexAttribArray(program.getHandles().colorHandle);
        }  else {
            if (program.getHandles().colorHandle != 0) GLES20.glDisableVertexAttribArray(program.getHandles().colorHandle);
        }

        // Model-view is view times world. A null world counts as identity, so the view matrix is
        // simply copied.
        if (world == null) {
            System.arraycopy(cam.getViewMatrix(), 0, matrix, 0, 16);
        } else {
            Matrix.multiplyMM(matrix, 0, cam.getViewMatrix(), 0, world.getMatrix(), 0);
        }

        GLES20.glUniformMatrix4fv(program.getHandles().modelViewHandle, 1, false, matrix, 0);

        // Projection times model-view gives the MVP. A clone is passed because multiplyMM's result
        // is undefined when the output array overlaps an input.
        Matrix.multiplyMM(matrix, 0, PerspectiveCamera.getProjection(), 0, matrix.clone(), 0);
        GLES20.glUniformMatrix4fv(program.getHandles().mvpMatrixLocation, 1, false, matrix, 0);

        // Without a light, the light position uniform keeps whatever value the program last held.
        if(light != null)
            GLES20.glUniform3f(program.getHandles().lightPositionHandle,
                    light.getWorldPosition()[0],
                    light.getWorldPosition()[1],
                    light.getWorldPosition()[2]);

        // The index buffer is rewound so glDrawElements starts reading at the first index.
        indices.setPosition(0);
        gl.glDrawElements(batch.getLayer(), batch.getFlags(), GLES20.GL_UNSIGNED_SHORT, indices.buffer);

        unbindBuffers(batch);
    }

    private void unbindBuffers(RenderState batch) {
        // Bindings are reset only under VBO use, since the client-array path binds no buffer
        // objects.
        if(useVbo) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Recreates empty buffers using the current attribute flags.
     */
    public void reallocate() {
        // The new vertex and index buffers have count 0, so allocateBuffers fails on them until
        // data is set.
        initialize(hasTexCoords, hasNormals, hasColors);
    }

    public void draw(final AndroidGL20 gl, final RenderState batch, final Transform model, final Camera cam, final Light light) {
        // An invisible batch draws nothing but still clears the buffer bindings.
        if(!batch.isVisible()) {
            unbindBuffers(batch);

            return;
        }

        // The upload runs on the first draw and after any context reset; for example, a recorded
        // count of 2 against a current count of 3 triggers uploadBuffers.
        if (lastContextId != ContextManager.getResetCount()) {
           uploadBuffers(batch);
        }

        // Cull, blend and depth state are set on every draw, so settings left by the previous mesh
        // do not carry over.
        if (!cullDisabled) {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        } else {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }

        if(blendEnabled) GLES20.glEnable(GLES20.GL_BLEND);
        else GLES20.glDisable(GLES20.GL_BLEND);

        if(depthTestEnabled) GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        else GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // The shader is switched only when it differs from the active one, which avoids redundant
        // useShader calls.
        if(AppContext.getShaders().getActiveShader() != batch.shaderId) {
            AppContext.getShaders().useShader(batch.shaderId);
        }

        try {
            if(gl == null) {
                drawIndexed(batch, model, cam, light);
            } else {
                if(useVbo)
                    drawIndexedBuffered(gl, batch, model, cam, light);
                else
                   drawIndexedClientArrays(gl, batch, model, cam, light);
            }
        } catch (Throwable t) {
            // A failure is logged with the batch name and swallowed, so one broken mesh does not
            // throw out of draw.
            t.printStackTrace();
            ErrorFile.logger.logMessage("Error drawing " + batch.getName() + ": " + t.getMessage());
        }

    }

    /**
     * The buffers are allocated in a fixed order inside one try. A failure such as the zero-count
     * RuntimeException leaves the later buffers unallocated, and the exception is logged, not
     * rethrown.
     */
    public void allocateBuffers(RenderState batch) {
        try {
            vertices.allocate();
            indices.allocate();
            if(hasNormals) normals.allocate();
            if(hasTexCoords) texCoords.allocate();
            if(hasColors) colors.allocate();
        } catch (Exception e) {
            Log.v("Buffer", "Error allocating buffers at model " + batch.getName());
            e.printStackTrace();

            ErrorFile.logger.logException(e);
        }
    }

    /**
     * Each put moves the buffer's position forward by the number of elements written, and rewind
     * sets it back to 0 so later reads start at the first element. This must run after
     * allocateBuffers, while the host arrays are still present.
     */
    public void fillBuffers(boolean rewind) {
        vertices.putData();
        indices.fillFromData();
        if(hasNormals) normals.copyData();
        if(hasTexCoords) texCoords.copyData();
        if(hasColors) colors.fillFromData();

        if(rewind) {
            vertices.setPosition(0);
            indices.setPosition(0);

            if(hasNormals) normals.setPosition(0);
            if(hasTexCoords) texCoords.setPosition(0);
            if(hasColors) colors.setPosition(0);
        }
    }

    /**
     * Optional buffers are created only when their flag is set. When a flag is false, any older
     * buffer already in that field stays there while the flag records false.
     */
    public void initialize(boolean hasTexCoords, boolean hasNormals, boolean hasColors) {
        vertices = new VertexBuffer();
        indices = new IndexBuffer();

        if(hasNormals) normals = new NormalBuffer();
        if(hasTexCoords) texCoords = new TextureCoordinateBuffer();
        if(hasColors) colors = new ColorBuffer();

        this.hasNormals = hasNormals;
        this.hasTexCoords = hasTexCoords;
        this.hasColors = hasColors;
    }

    /**
     * A null optional array turns its flag off but leaves any earlier buffer in the field.
     * indexData must not be null, because IndexBuffer's constructor reads its length.
     */
    public void setData(float[] vertexData, float[] textureData, float[] normalsData, float[] colorsData, char[] indexData) {
        vertices = new VertexBuffer(vertexData);
        indices = new IndexBuffer(indexData);

        if(normalsData != null) {
            normals = new NormalBuffer(normalsData);
            hasNormals = true;
        } else {
            hasNormals = false;
        }

        if(colorsData != null) {
            colors = new ColorBuffer(colorsData);
            hasColors = true;
        } else {
            hasColors = false;
        }

        if(textureData != null) {
            texCoords = new TextureCoordinateBuffer(textureData);
            hasTexCoords = true;
        } else {
            hasTexCoords = false;
        }
    }

    public void refresh() {
        fillBuffers(true);
    }

    /**
     * Under VBO use, this creates the GL objects (the vertex buffer through create, the others
     * through upload), and it loads the texture on either path. lastContextId is recorded even if
     * an upload or the texture load failed, so draw does not retry until the next reset.
     */
    public void uploadBuffers(RenderState resources) {
        if(useVbo) {
            try {
                vertices.create();
                indices.upload();

                if (hasNormals) normals.upload();
                if (hasTexCoords) texCoords.upload();
                if (hasColors) colors.upload();
            } catch (Exception e) {
                Log.v("Buffer", "Error initializing buffer object at model " + resources.getName());
                ErrorFile.logger.logException(e);
                e.printStackTrace();
            }
        }

        try {
            AppContext.getTextures().loadMaterial(resources.getTextureHandle());
        } catch (Throwable t) {
            // The texture failure is logged twice, once with the raw handle and once with the name
            // the texture manager gives for it.
            ErrorFile.logger.logException(new NullPointerException("Error creating texture " + resources.getTextureHandle() + " at model " + resources.getName()));
            ErrorFile.logger.logException(new NullPointerException("Error creating texture " + AppContext.getTextures().getName(resources.getTextureHandle()) + " at model " + resources.getName()));
        }

        lastContextId = ContextManager.getResetCount();
    }

    public void deleteBuffers() {
        // Deletes only when the handles belong to the current context generation; after a reset
        // the old handles are left alone.
        if(lastContextId == ContextManager.getResetCount()) {
          lastContextId--; // forces a re-upload on the next draw

            vertices.delete();
            indices.delete();

            if (normals != null) normals.delete();
            if (texCoords != null) texCoords.delete();
            if (colors != null) colors.delete();
        }
    }

    @Override
    public Object clone() {
        // Returns the result of copy instead of super.clone, so the clone gets its own host
        // arrays.
        return copy();
    }

    /**
     * Only the host arrays are dropped. Uploaded GL objects and direct buffers remain, so drawing
     * continues, but copy, fillBuffers and refresh need the arrays again.
     */
    public void clearHostCopies() {
        vertices.releaseData();
        indices.clearData();

        if(normals != null) normals.releaseData();
        if(texCoords != null) texCoords.releaseData();
        if(colors != null) colors.data = null;
    }

    public int getLastContextId() {
        return lastContextId;
    }

    /**
     * Deep-copies the host arrays, so it must run before clearHostCopies. The copy has no direct
     * buffers or GL objects, a lastContextId of -1 and the default cull, depth and blend settings.
     * Its flags follow which optional buffers are non-null here, not this renderer's flags.
     */
    public MeshRenderer copy() {
        MeshRenderer copy = new MeshRenderer();

        // The vertex length comes from VertexBuffer.size, while the other buffers use count.
        float[] vData = new float[vertices.size];
        System.arraycopy(vertices.data, 0, vData, 0, vertices.size);
        copy.vertices = new VertexBuffer(vData);

        char[] iData = new char[indices.count];
        System.arraycopy(indices.data, 0, iData, 0, indices.count);
        copy.indices = new IndexBuffer(iData);

        if(normals != null) {
            float[] nData = new float[normals.count];
            System.arraycopy(normals.data, 0, nData, 0, normals.count);
            copy.normals = new NormalBuffer(nData);
            copy.hasNormals = true;
        } else {
            copy.hasNormals = false;
        }

        if(colors != null) {
            float[] cData = new float[colors.count];
            System.arraycopy(colors.data, 0, cData, 0, colors.count);
            copy.colors = new ColorBuffer(cData);
            copy.hasColors = true;
        } else {
            copy.hasColors = false;
        }

        if(texCoords != null) {
            float[] tcData = new float[texCoords.count];
            System.arraycopy(texCoords.data, 0, tcData, 0, texCoords.count);
            copy.texCoords = new TextureCoordinateBuffer(tcData);
            copy.hasTexCoords = true;
        } else {
            copy.hasTexCoords = false;
        }

        return copy;
    }

}
