/*
 * Supplies a vertex stage that transforms each position by u_MVPMatrix and takes each point's size
 * from a per-vertex attribute.
 */
package app.shader.programs;

import app.shader.VertexShader;

public class PointVertexShader extends VertexShader {
    @Override
    public String[] getAttributes() {
        // This order fixes the locations at link: a_Position 0, a_PointSize 1.
        return new String[] {"a_Position", "a_PointSize"};
    }

    @Override
    protected String getSource() {
        final String vertexShader =
                "uniform mat4 u_MVPMatrix;\n" +
                        "attribute vec4 a_Position;\n" +
                        "attribute float a_PointSize;\n" +
                        "void main(){\n" +
                        "    gl_PointSize=a_PointSize;\n" +
                        "    gl_Position = u_MVPMatrix * a_Position;\n" +
                        "}";
        return vertexShader;
    }
}
