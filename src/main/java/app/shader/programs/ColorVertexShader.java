/*
 * Supplies the GLSL source and attribute names of a vertex shader. It transforms each position by
 * the model-view-projection matrix and copies the per-vertex color into a varying, which the
 * fragment stage interpolates across each triangle.
 */
package app.shader.programs;

import app.shader.VertexShader;

/**
 * a_Position gets slot 0 and a_Color slot 1; the vertex color is passed on to the fragment
 * shader.
 */
public class ColorVertexShader extends VertexShader {
    @Override
    public String[] getAttributes() {
        return new String[] {"a_Position", "a_Color"};
    }

    @Override
    protected String getSource() {
        final String vertexShader =
                "uniform mat4 u_MVPMatrix;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute vec4 a_Color;\n" +
                        "varying vec4 v_Color;\n" +
                        "void main(){\n" +
                        "    v_Color = a_Color;\n" +
                        "    gl_Position = u_MVPMatrix * a_Position;\n" +
                        "}";
        return vertexShader;
    }
}
