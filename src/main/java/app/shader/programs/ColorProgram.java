/*
 * Pairs the color vertex and fragment shaders. link compiles both stages, links them, then caches
 * the locations of the MVP matrix uniform and the position and color attributes for the getters.
 */
package app.shader.programs;

import android.opengl.GLES20;
import app.shader.ShaderProgram;

public class ColorProgram extends ShaderProgram {

    private int mvpMatrixLocation;

    private int positionLocation;

    private int colorLocation;

    public ColorProgram() {
        super(new ColorVertexShader(), new ColorFragmentShader());
    }

    @Override
    public void link() {
        // Compiling must come before super.link, which reads the shader handles.
        vertexShader.compile();
        fragmentShader.compile();

        super.link();

        mvpMatrixLocation = GLES20.glGetUniformLocation(getProgramId(), "u_MVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(getProgramId(), "a_Position");
        colorLocation = GLES20.glGetAttribLocation(getProgramId(), "a_Color");
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getMvpMatrixLocation() {
        return mvpMatrixLocation;
    }

    public int getColorLocation() {
        return colorLocation;
    }
}
