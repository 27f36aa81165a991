package tordania.shader;

import android.opengl.GLES20;

import tordania.camera.Camera;
import tordania.core.GameUtil;
import tordania.core.Log2;
import tordania.light.Light;
import tordania.transform.Transform;

/**
 * Shader class that blends two scrolling layers of a water texture, masked by a mask texture.
 *
 */
public class WaterShader extends ShaderProgram {

    /**
     * Grows with frame time and is folded back into [0,1) once it reaches 2, so the scroll offset
     * stays small and float precision holds.
     */
    private float waterOffset = 0.0f;
    /**
     * Each shift is (x scale, x offset, y offset) for one water layer; the vertex shader computes
     * (u * shift.x + shift.y, v + shift.z).
     */
    private float[] shift1 = new float[]{0.0f, 0.0f, 0.0f};
    private float[] shift2 = new float[]{0.0f, 0.0f, 0.0f};

    private int maskLocation;
    private int shift1Location;
    private int shift2Location;

    /**
     * Sources are defined first; the flags set afterwards mark this shader as textured, unlit and
     * opaque.
     */
    public WaterShader()
    {
        // set all properties
        shaderName = getClass().getSimpleName();

        // needs to handle texture coordinates
        // not lighting
        // not transparent
        defineSources();
        transparent = false;
        lit = false;
        textured = true;
    }

    @Override
    protected void defineSources()
    {
        // this is a water shader - the water color is taken from the water texture,
        // the alpha from the mask texture.
        // two layers of the water texture get offset by time in different directions to create a wave effect
        attributeNames = new String[]{"a_Position", "a_TexCoordinate"};

        // The vertex shader passes the untouched coordinates on for the mask and two shifted
        // copies for the water layers.
        vertexSource = "uniform mat4 u_MVPMatrix;   \t\t\n" +
                "attribute vec4 a_Position;  \t\t\n" +
                "attribute vec2 a_TexCoordinate; \t\n" +
                "varying vec2 v_TexCoordinate;\t\n" +
                "varying vec2 v_TexCoordinateWater;\n" +
                "varying vec2 v_TexCoordinateWater2;\n" +

                "uniform vec3 u_TexShift1;        \n" +
                "uniform vec3 u_TexShift2;        \n" +

                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
                "\t   v_TexCoordinateWater = vec2(a_TexCoordinate.x * u_TexShift1.x + u_TexShift1.y, a_TexCoordinate.y + u_TexShift1.z);\t\t\t\n" +
                "\t   v_TexCoordinateWater2 = vec2(a_TexCoordinate.x * u_TexShift2.x + u_TexShift2.y, a_TexCoordinate.y + u_TexShift2.z);\t\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

        // Color comes from a 40/60 mix of the two water layers, and alpha is half the mask's red
        // channel, so a full mask gives alpha 0.5.
        fragmentSource = "precision mediump float;  \t\n" +
                "uniform sampler2D u_MaskTexture;\t\n" +
                "uniform sampler2D u_WaterTexture;\t\n" +
                "varying vec2 v_TexCoordinate;\n" +
                "varying vec2 v_TexCoordinateWater;\n" +
                "varying vec2 v_TexCoordinateWater2;\n" +
                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tvec3 water = mix(texture2D(u_WaterTexture, v_TexCoordinateWater), texture2D(u_WaterTexture, v_TexCoordinateWater2), 0.6).rgb;\t\t\t\t\t\n" +
                "\t\tgl_FragColor = vec4(water, texture2D(u_MaskTexture, v_TexCoordinate).r * 0.5);\t\t\t\t        \t\t\t\t\n" +
                "}"; // end fragmentSource
    }


    @Override
    public void render(Transform transform, Camera camera, Light light)
    {
        // A null light is logged here and then handled like the lowest type value.
        applyTransform(transform, camera);

        if (light == null) Log2.log(getClass(), "light == null");

        // update tex coords
        waterOffset +=  0.00000425d * GameUtil.getDeltaTime();
        // Example: 2.0003 % 1.0 gives 0.0003; the texture sampling is expected to wrap, so the
        // jump is not visible.
        if (waterOffset >= 2.0f) waterOffset = waterOffset % 1.0f;

        // the light's type value selects how the two water layers move
        if (light == null || light.getIntensity() < 1.0f) {
            shift1[0] = 1.0f;
            shift1[1] = waterOffset;
            shift1[2] = 0.0f;

            shift2[0] = -1.0f;
            shift2[1] = 1.0f - waterOffset;
            shift2[2] = 0.0f;
        }
        else if (light.getIntensity() < 2.0f) {
            shift1[0] = 1.0f;
            shift1[1] = -waterOffset * 2.0f;
            shift1[2] = waterOffset;

            shift2[0] = 1.0f;
            shift2[1] = -waterOffset;
            shift2[2] = waterOffset * 2.0f;
        }
        else {
            shift1[0] = 1.0f;
            shift1[1] = -waterOffset * 2.0f;
            shift1[2] = 0.0f;

            shift2[0] = 1.0f;
            shift2[1] = -waterOffset;
            shift2[2] = 0.0f;
        }

        GLES20.glUniform3f(shift1Location, shift1[0], shift1[1], shift1[2]);
        GLES20.glUniform3f(shift2Location, shift2[0], shift2[1], shift2[2]);

        // blend the given model with water colors
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }


    @Override
    public void bindLocations()
    {
        handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");

        // mask texture on unit 0, water texture on unit 1
        maskLocation = GLES20.glGetUniformLocation(program, "u_MaskTexture");
        // Sampler units are set with glUniform1i, which needs this program to be the one in use
        // when bindLocations runs.
        GLES20.glUniform1i(maskLocation, 0);
        handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_WaterTexture");
        GLES20.glUniform1i(handles.secondTextureHandle, 1);

        handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        shift1Location = GLES20.glGetUniformLocation(program, "u_TexShift1");
        shift2Location = GLES20.glGetUniformLocation(program, "u_TexShift2");
    }
}
