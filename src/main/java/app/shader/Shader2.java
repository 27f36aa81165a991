/*
 * Base for shader stages. Subclasses supply GLSL source, and createShader compiles it on the
 * current GL context, returning a nonzero handle or throwing.
 */
package app.shader;

import android.opengl.GLES20;

public abstract class Shader2 {
    protected int shaderId;

    protected abstract String getSource();

    protected int createShader(int type, String shaderCode) {
        int shaderHandle = GLES20.glCreateShader(type);

        if (shaderHandle != 0) {
            GLES20.glShaderSource(shaderHandle, shaderCode);

            GLES20.glCompileShader(shaderHandle);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(shaderHandle, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            // A failed compile deletes the handle and zeroes it, so the single check below throws
            // for both creation and compile failures.
            if (compileStatus[0] == 0) {
                GLES20.glDeleteShader(shaderHandle);
                shaderHandle = 0;
            }
        }

        if (shaderHandle == 0) {
            throw new RuntimeException("Error creating simple shader at enginev20.core.SimpleShader.");
        }

        return shaderHandle;
    }

    public int getShaderId() {
        return shaderId;
    }
}
