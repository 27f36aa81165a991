/*
 * Compiles source as a vertex shader and lists attribute names whose array positions become their
 * locations at link.
 */
package app.shader;

import android.opengl.GLES20;

public abstract class VertexShader extends Shader2 {
    public abstract String[] getAttributes();

    public void compile() {
        shaderId = createShader(GLES20.GL_VERTEX_SHADER, getSource());
    }
}
