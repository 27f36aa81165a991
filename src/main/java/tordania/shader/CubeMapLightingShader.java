package tordania.shader;

import android.opengl.GLES20;

/**
 * Shader class for rendering Cube Mapping. The reflection direction is used to sample
 * the cube map texture.
 *
 */
public class CubeMapLightingShader extends ShaderProgram {

    // uniforms
    private int normalMatrixLocation;
    /**
     * Locations that bindLocations looks up and stores.
     */
    private int modelMatrixLocation;
    private int ambientColorLocation;
    private int ambientIntensityLocation;
    private int lightPowerLocation;
    private int lightAttenuationLocation;

    // storage for a 3x3 normal matrix
    private float[] normalMatrix = new float[9];

    /**
     * The flags mark this shader as transparent, unlit and textured. The cube map samples its
     * color along the reflection vector, not along the texture coordinates.
     */
    public CubeMapLightingShader()
    {
        // set all properties
        shaderName = getClass().getSimpleName();
        defineSources();

        // needs to handle texture coordinates
        // not lighting
        // transparent
        transparent = true;
        lit = false;
        textured = true;
    }


    @Override
    protected void defineSources()
    {
        // this is a cube map shader - will calculate reflection of the environment using a cube map texture
        attributeNames = new String[]{"a_Position", "a_Normal", "a_TexCoordinate"};

        // The reflection is computed in world space: the eye direction runs from the camera to the
        // vertex and is reflected about the normal transformed by u_NMatrix. This is only right if
        // u_NMatrix and u_MMatrix are world-space matrices.
        vertexSource = "precision mediump float;\n" +

        // uniforms and attributes for this vertex program
        "uniform mat4 u_MVPMatrix;\n" +
        "uniform mat4 u_MMatrix;\n" +
        "uniform mat3 u_NMatrix;\n" +
        "uniform vec3 u_LightPos;\n" + // light position in world space
        "uniform vec3 u_Camera_Position;\n" +   // camera position in world space
        "attribute vec4 a_Position;\n" +
        "attribute vec2 a_TexCoordinate;\n" +
        "attribute vec3 a_Normal;\n" +

        // varyings for this vertex program
        "varying vec2 v_TextureCoord;\n" +
        "varying vec3 v_ReflectDir;\n" +
        "varying vec3 v_Normal;\n" +
        "varying vec3 N;\n" +
        "varying vec4 V;\n" +
        "varying float v_Attenuation;\n" +

        // uniforms
        "uniform vec4 u_LightAttenuation;\n" +

                "void main() {\n" +

                "\tfloat dist = 0.0;\n" +    // Attenuation distance between Model View and Light
                "\tgl_Position = u_MVPMatrix * a_Position;\n" +

                // V = Model View Point on World Space
                "\tV = u_MMatrix * a_Position;\n" +

                // get Eye direction vector
                "\tvec3 eyeDir = normalize(V.xyz - u_Camera_Position.xyz);\n" +

                // normalize input vector
                "\tN = normalize(u_NMatrix * a_Normal);\n" +

                // Reflect Direction in World Space
                "\tv_ReflectDir = reflect(eyeDir, N);\n" +

                "\tv_TextureCoord = a_TexCoordinate;\n" +
                "\tv_Normal = a_Normal;\n" +

        // Calculate light Attenuation using distance
        "\tdist = distance(V.xyz, u_LightPos);\n" +
        "\tv_Attenuation = 1.0 / (u_LightAttenuation[1] + u_LightAttenuation[2] * dist + u_LightAttenuation[3] * dist * dist);\n" +

        "}\n";

        // The fragment color is the reflected cube map sample plus ambient color times ambient
        // intensity. intensity is computed but never used for the output, so light power and
        // attenuation do not change the result.
        fragmentSource = "precision mediump float;\n" +

        // varyings from the vertex shader
        "varying vec2 v_TextureCoord;\n" +
        "varying vec3 v_ReflectDir;\n" +

        // uniforms
        "uniform samplerCube u_CubeMapTexture;\n" +

        "varying vec3 N;\n" +
        "varying vec4 V;\n" +
        "varying vec3 v_Normal;\n" +
        "uniform vec4 u_AmbientColor;\n" + // multiplied by the Intensity
        "uniform vec4 u_AmbientIntensity;\n" +
        "uniform vec3 u_LightPos;\n" + // light position

        "varying float v_Attenuation;\n" +
        "uniform float u_LightPower;\n" + // intensity of the light

        "void main() {\n" +

        // Calculate intensity in fragment shader
        "\tfloat intensity = 0.0;\n" +

        // normalized Light source to position
        "\tvec3 L = vec3(0.0);\n" +

        // direction from the position to the light
        "\tL = normalize(u_LightPos - V.xyz);\n" +

        // increase the intensity power with the lights power parameter
        "\tintensity += u_LightPower * max(dot(N, L), 0.1) * v_Attenuation;\n" +

        "\tgl_FragColor = textureCube(u_CubeMapTexture, v_ReflectDir);\n" + // reflected pixel color

        // add ambient lighting
        "\tgl_FragColor += u_AmbientColor * u_AmbientIntensity;" + //  apply the Ambient effect
        "}\n";
    }

    /**
     * Only locations are looked up here. No sampler unit is assigned, so u_CubeMapTexture keeps
     * its default unit 0.
     */
    @Override
    public void bindLocations()
    {
        handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix"); // model view projection
        handles.lightPositionHandle = GLES20.glGetUniformLocation(program, "u_LightPos"); // light pos
        handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        handles.normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
        handles.textureHandle = GLES20.glGetUniformLocation(program, "u_CubeMapTexture");
        handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate"); // texture coords
        handles.cameraPositionHandle = GLES20.glGetUniformLocation(program, "u_Camera_Position"); // camera

        normalMatrixLocation = GLES20.glGetUniformLocation(program, "u_NMatrix");
        modelMatrixLocation = GLES20.glGetUniformLocation(program, "u_MMatrix");
        ambientColorLocation = GLES20.glGetUniformLocation( program, "u_AmbientColor");
        ambientIntensityLocation = GLES20.glGetUniformLocation(program, "u_AmbientIntensity");
        lightPowerLocation = GLES20.glGetUniformLocation(program, "u_LightPower");
        lightAttenuationLocation = GLES20.glGetUniformLocation(program, "u_LightAttenuation");
    }
}
