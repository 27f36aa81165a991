/*
 * Supplies a fragment shader that samples the texture at the interpolated coordinate and scales
 * the whole sample by u_Anim. A value of 1.0 draws the texture unchanged and 0.0 gives transparent
 * black.
 */
package app.shader.programs;

import app.shader.FragmentShader;

/**
 * Color and alpha from u_Texture, all four multiplied by u_Anim to fade (the textures hold
 * premultiplied colors).
 */
public class TextureFragmentShader extends FragmentShader {
    @Override
    protected String getSource() {
        // Medium float precision is declared because GLSL ES fragment shaders have no default
        // float precision.
        final String fragmentShader =
                "precision mediump float;       \n" +
                        "uniform float u_Anim;      \t\t\t\n" +
                        "uniform sampler2D u_Texture; \n" +
                        "varying vec2 v_TexCoordinate;\n" +
                        "void main()                    \n" +
                        "{                              \n" +
                        "   gl_FragColor = texture2D(u_Texture, v_TexCoordinate) * u_Anim;\n" +
                        "}                              \n";

        return fragmentShader;
    }
}
