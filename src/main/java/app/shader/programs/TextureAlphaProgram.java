/*
 * Pairs TextureVertexShader with the alpha-mask fragment shader. link compiles both stages, links
 * them, then caches the MVP uniform and the position and texture-coordinate attribute locations.
 * This fragment stage reads u_Anim, so setAnim controls its fade after use binds the program.
 */
package app.shader.programs;

import android.opengl.GLES20;
import app.shader.ShaderProgram;

public class TextureAlphaProgram extends ShaderProgram {

    private int mvpMatrixLocation;

    private int positionLocation;

    private int texCoordLocation;

    public TextureAlphaProgram() {
        super(new TextureVertexShader(), new TextureAlphaFragmentShader());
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
