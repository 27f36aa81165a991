/*
 * Supplies GLSL for a fragment stage that paints each fragment with the color v_Color interpolated
 * from the vertex stage, at medium float precision.
 */
package app.shader.programs;

import app.shader.FragmentShader;

public class ColorFragmentShader extends FragmentShader {
    @Override
    protected String getSource() {
        final String fragmentShader =
                "precision mediump float;       \n" +
                        "uniform float u_Anim;      \t\t\t\n" +
                        "varying vec4 v_Color;          \n" +
                        "void main()                    \n" +
                        "{                              \n" +
                        "   gl_FragColor = v_Color;     \n" +
                        "}                              \n";

        return fragmentShader;
    }
}
