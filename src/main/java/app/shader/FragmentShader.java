/*
 * Compiles the subclass's source as a fragment shader and stores the handle.
 */
package app.shader;

import android.opengl.GLES20;

public abstract class FragmentShader extends Shader2 {
    public void compile() {
        shaderId = createShader(GLES20.GL_FRAGMENT_SHADER, getSource());
    }
}
