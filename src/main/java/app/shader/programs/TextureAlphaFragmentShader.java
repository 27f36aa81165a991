/*
 * Supplies GLSL that takes color from u_Texture but opacity from the red channel of a separate
 * u_AlphaTexture, then multiplies that opacity by u_Anim. For example, a red value of 0.8 with
 * u_Anim 0.5 yields alpha 0.4, so setAnim can fade the image.
 */
package app.shader.programs;

import app.shader.FragmentShader;

public class TextureAlphaFragmentShader extends FragmentShader {
    @Override
    protected String getSource() {
        final String fragmentShader =
                "precision mediump float;       \n" +
                        "uniform float u_Anim;      \t\t\t\n" +
                        "uniform sampler2D u_Texture; \n" +
                        "uniform sampler2D u_AlphaTexture;\n" +
                        "varying vec2 v_TexCoordinate;\n" +
                        "void main()                    \n" +
                        "{                              \n" +
                        "   gl_FragColor = texture2D(u_Texture, v_TexCoordinate);     \n" +
                        "  gl_FragColor.a = texture2D(u_AlphaTexture, v_TexCoordinate).r;\n" +
                        "   gl_FragColor.a*= u_Anim;     \n" +
                        "}                              \n";

        return fragmentShader;
    }
}
