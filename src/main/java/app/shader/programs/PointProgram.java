/*
 * Pairs the point shaders. link compiles both stages, links them, then looks up the MVP matrix
 * uniform and the position and point-size attribute locations. The point-size attribute sets the
 * pixel size of each drawn point.
 */
package app.shader.programs;

import android.opengl.GLES20;
import app.shader.ShaderProgram;

public class PointProgram extends ShaderProgram {

    private int mvpMatrixLocation;

    private int positionLocation;

    private int pointSizeLocation;

    public PointProgram() {
        super(new PointVertexShader(), new PointFragmentShader());
    }

    @Override
    public void link() {
        vertexShader.compile();
        fragmentShader.compile();

        super.link();

        mvpMatrixLocation = GLES20.glGetUniformLocation(getProgramId(), "u_MVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(getProgramId(), "a_Position");
        pointSizeLocation = GLES20.glGetAttribLocation(getProgramId(), "a_PointSize");
    }
}
