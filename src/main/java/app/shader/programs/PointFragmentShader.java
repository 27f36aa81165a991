/*
 * Supplies GLSL that colors each point sprite by sampling u_Texture at gl_PointCoord, the
 * fragment's position within the point, so the texture spans the point's square.
 */
package app.shader.programs;

import app.shader.FragmentShader;

public class PointFragmentShader extends FragmentShader {
    @Override
    protected String getSource() {
        final String fragmentShader =
                "precision mediump float;       \n" +
                        "uniform sampler2D u_Texture;\n" +
                        " void main(){\n" +
                        "   gl_FragColor =texture2D(u_Texture, gl_PointCoord);\n" +
                        "}                             \n";
        return fragmentShader;
    }
}
