/*
 * Supplies a vertex shader that transforms each position by u_MVPMatrix and forwards a
 * two-component texture coordinate through v_TexCoordinate. That is the varying name
 * TextureFragmentShader reads, so the two can be linked together.
 */
package app.shader.programs;

import app.shader.VertexShader;

/**
 * a_Position gets slot 0 and a_TexCoordinate slot 1; the texture coordinate is passed on to the
 * fragment shader.
 */
public class TextureVertexShader extends VertexShader {
    @Override
    public String[] getAttributes() {
        // The coordinate is declared as a vec2 in the source, so two floats per vertex.
        return new String[] {"a_Position", "a_TexCoordinate"};
    }

    @Override
    protected String getSource() {
        final String vertexShader =
                "uniform mat4 u_MVPMatrix;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec2 a_TexCoordinate;\n" +
                        "varying vec2 v_TexCoordinate;\n" +
                        "void main(){\n" +
                        "    v_TexCoordinate = a_TexCoordinate;\n" +
                        "    gl_Position = u_MVPMatrix * a_Position;\n" +
                        "}";
        return vertexShader;
    }
}
