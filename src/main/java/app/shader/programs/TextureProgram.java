/*
 * Pairs TextureVertexShader with TextureFragmentShader. link compiles both stages, links them,
 * then caches the MVP uniform and the position and texture-coordinate attribute locations.
 * Compiling comes before super.link because that step reads the shader handles, and the lookups
 * come after because they need the linked program id.
 */
package app.shader.programs;

import android.opengl.GLES20;
import app.shader.ShaderProgram;

public class TextureProgram extends ShaderProgram {

    private int mvpMatrixLocation;

    private int positionLocation;

    private int texCoordLocation;

    public TextureProgram() {
        super(new TextureVertexShader(), new TextureFragmentShader());
    }

    @Override
    public void link() {
        vertexShader.compile();
        fragmentShader.compile();

        super.link();

        mvpMatrixLocation = GLES20.glGetUniformLocation(getProgramId(), "u_MVPMatrix");
        positionLocation = GLES20.glGetAttribLocation(getProgramId(), "a_Position");
        texCoordLocation = GLES20.glGetAttribLocation(getProgramId(), "a_TexCoordinate");
    }

    public int getPositionLocation() {
        return positionLocation;
    }

    public int getMvpMatrixLocation() {
        return mvpMatrixLocation;
    }

    public int getTexCoordLocation() {
        return texCoordLocation;
    }
}
