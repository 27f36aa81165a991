package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader class that takes the alpha of a texture from an alpha texture scaled by
 * an alpha value given as a uniform.
 *
 */
public class AlphaTextureShader extends ShaderProgram {

    // uniforms
    private final boolean alphaInverted;
    /**
     * Location of u_Alpha, which is filled from the light's intensity on every render.
     */
    private int alphaLocation;


    /**
     * alphaInverted picks which of the two alpha formulas is appended to the fragment source, so
     * it has to be assigned before defineSources runs.
     */
    public AlphaTextureShader(boolean alphaInverted)
    {
        this.alphaInverted = alphaInverted;

        // set all properties
        shaderName = getClass().getSimpleName();

        // needs to handle texture coordinates
        // not lighting
        // not transparent
        defineSources();
        // Shader flags: opaque, unlit and textured.
        transparent = false;
        lit = false;
        textured = true;
    }


    @Override
    protected void defineSources()
    {
        // this is an alpha texture shader - the color comes from the base texture,
        // the alpha from the alpha texture scaled by u_Alpha (or 1 - u_Alpha)
        attributeNames = new String[]{"a_Position", "a_TexCoordinate"};

        vertexSource = "uniform mat4 u_MVPMatrix;   \t\t\n" +
                "attribute vec4 a_Position;  \t\t\n" +
                "attribute vec2 a_TexCoordinate; \t\n" +
                "varying vec2 v_TexCoordinate;\t\n" +
                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

        // This source is left open on purpose; the branch below appends the alpha line and the
        // closing brace.
        fragmentSource = "precision mediump float;  \t\t\n" +
                "uniform sampler2D u_Texture;\t\t\n" +
                "uniform sampler2D u_AlphaTexture;\n" +
                "uniform float u_Alpha;\t\t\t\n" +
                "varying vec2 v_TexCoordinate;\t\n" +
                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tgl_FragColor = texture2D(u_Texture, v_TexCoordinate);\t\t\t\t\t\t\t\n";

        // When true, alpha is mask * u_Alpha; otherwise it is mask * (1 - u_Alpha). With u_Alpha
        // 0.25 that gives 0.25 or 0.75 of the mask's red value.
        if (alphaInverted) {
            fragmentSource += "gl_FragColor.a = texture2D(u_AlphaTexture, v_TexCoordinate).r * u_Alpha;}";
        } else {
            fragmentSource += "gl_FragColor.a = texture2D(u_AlphaTexture, v_TexCoordinate).r * (1.0 - u_Alpha);}";
        }
    }


    @Override
    public void render(Transform transform, Camera camera, Light light)
    {
        applyTransform(transform, camera);
        // The cast requires a DirectionalLight; any other light type throws ClassCastException.
        // Its intensity is used only as the alpha factor.
        GLES20.glUniform1f(alphaLocation, ((DirectionalLight) light).intensity); // use only the alpha value as uniform
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA); // alpha blending
    }


    @Override
    public void bindLocations()
    {
        handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix"); // model view projection
        handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");

        // bind texture which is the base texture of the object and needs alpha blending
        handles.textureHandle = GLES20.glGetUniformLocation(program, "u_Texture");
        // The base texture reads from unit 0 and the alpha texture from unit 1, so callers have to
        // bind the textures to those units.
        GLES20.glUniform1i(handles.textureHandle, 0);

        // bind alpha texture which is texture that determines the alpha values for the blending
        handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_AlphaTexture");
        GLES20.glUniform1i(handles.secondTextureHandle, 1);

        handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate"); // texture coordinates
        alphaLocation = GLES20.glGetUniformLocation(program, "u_Alpha");
    }
}
