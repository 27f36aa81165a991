package tordania.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.badlogic.gdx.backends.android.AndroidGL20;

import tordania.camera.Camera;
import tordania.core.ContextManager;
import tordania.graphics.buffer.MeshRenderer;
import tordania.light.DirectionalLight;
import tordania.light.Light;
import tordania.transform.Transform;

import java.nio.Buffer;

/**
 * Shader class that mixes two textures using a mask texture
 * sampled with its own mask coordinates.
 *
 */
public class MaskBlendShader extends ShaderProgram {

    /**
     * Location of u_Alpha, which scales how far the mask blends toward the white texture.
     */
    private int alphaLocation;

    // location of the a_MaskCoordinate attribute
    private int maskCoordLocation;

    /**
     * Caller-supplied a_MaskCoordinate data, two floats per vertex. It is either uploaded once to
     * a VBO or read directly on every draw.
     */
    private Buffer dataBuffer;

    /**
     * Name of the VBO created in uploadBuffer; only valid after compile has run with VBOs enabled.
     */
    private int vertexBuffer;

    // used for glVertexAttribPointer with a buffer offset
    private AndroidGL20 glApi = new AndroidGL20();


    /**
     * The buffer is stored after defineSources because defineSources does not read it; it is only
     * read in render and uploadBuffer.
     */
    public MaskBlendShader(Buffer mBuffer)
    {
        // set all properties
        shaderName = getClass().getSimpleName();

        // needs to handle texture coordinates
        // not lighting
        // not transparent
        defineSources();
        dataBuffer = mBuffer;
        transparent = false;
        lit = false;
        textured = true;
    }


    @Override
    protected void defineSources()
    {
        // this is a mask texture shader - will blend the 2 input textures
        // based on the mask texture scaled by u_Alpha.
        // the a_MaskCoordinate values come from the buffer given to the constructor
        attributeNames = new String[]{"a_Position", "a_TexCoordinate", "a_MaskCoordinate"};

        vertexSource = "uniform mat4 u_MVPMatrix;   \t\t\n" +
                "attribute vec4 a_Position;  \t\t\n" +
                "attribute vec2 a_TexCoordinate; \t\n" +
                "attribute vec2 a_MaskCoordinate; \n" +
                "varying vec2 v_TexCoordinate;\t\n" +
                "varying vec2 v_MaskCoordinate;   \n" +
                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t   v_TexCoordinate = a_TexCoordinate;\t\t\t\t\t\t\t\n" +
                "\t   v_MaskCoordinate = a_MaskCoordinate;\t\t\t\t\t\t\t\n" +
                "    gl_Position = u_MVPMatrix * a_Position;\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";

        // mix picks TextureBlack when mask.r * u_Alpha is 0 and TextureWhite when it is 1; 0.5
        // gives an even blend.
        fragmentSource = "precision mediump float;  \t\t\t\n" +
                "uniform sampler2D u_MaskTexture;\t\t\n" +
                "uniform sampler2D u_TextureBlack;\t\n" +
                "uniform sampler2D u_TextureWhite;\t\n" +
                "varying vec2 v_TexCoordinate;\t\t\n" +
                "varying vec2 v_MaskCoordinate;   \t\n" +
                "uniform float u_Alpha;\t\t\t\n" +
                "void main()\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "{\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n" +
                "\t\tvec4 mask = texture2D(u_MaskTexture, v_MaskCoordinate);\t\t\t\t\t\t\t\n" +
                "\t\tvec4 col1 = texture2D(u_TextureBlack, v_TexCoordinate);\t\t\t\t\t\t\t\n" +
                "\t\tvec4 col2 = texture2D(u_TextureWhite, v_TexCoordinate);\t\t\t\t\t\t\t\n" +
                "\t\tgl_FragColor = mix(col1, col2, mask.r * u_Alpha);\t\t\t\t\t\t\t\t\n" +
                "}\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\n";
    }


    @Override
    public void render(Transform transform, Camera camera, Light light)
    {
        // The mask attribute pointer is set on every draw because other shaders may have changed
        // the shared attribute and buffer state.
        applyTransform(transform, camera);

        // apply the mask texture coordinates
        if (MeshRenderer.useVbo) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            // With a VBO bound, the final 0 is a byte offset into the buffer, not a client
            // pointer; this is why the AndroidGL20 overload is used.
            glApi.glVertexAttribPointer(maskCoordLocation,  2, GLES20.GL_FLOAT, false, 0, 0);
        } else {
            // Without VBOs the client buffer is read from its current position, so that position
            // must stay at the first mask coordinate.
            glApi.glVertexAttribPointer(maskCoordLocation,  2, GLES20.GL_FLOAT, false, 0, dataBuffer);
        }

        GLES20.glEnableVertexAttribArray(maskCoordLocation);

        // The cast requires a DirectionalLight; its intensity is used as u_Alpha.
        GLES20.glUniform1f(alphaLocation, ((DirectionalLight) light).intensity); // use only the alpha value as uniform
    }


    @Override
    public void bindLocations()
    {
        handles.mvpMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVPMatrix"); // model view projection
        handles.positionHandle = GLES20.glGetAttribLocation(program, "a_Position");

        maskCoordLocation = GLES20.glGetAttribLocation(program, "a_MaskCoordinate");
        
        // mask texture on unit 0
        handles.secondTextureHandle = GLES20.glGetUniformLocation(program, "u_MaskTexture");
        // Units: mask on 0, black on 1, white on 2.
        GLES20.glUniform1i(handles.secondTextureHandle, 0);

        handles.textureHandle = GLES20.glGetUniformLocation(program, "u_TextureBlack");
        GLES20.glUniform1i(handles.textureHandle, 1);

        handles.thirdTextureHandle = GLES20.glGetUniformLocation(program, "u_TextureWhite");
        GLES20.glUniform1i(handles.thirdTextureHandle, 2);

        handles.texCoordHandle = GLES20.glGetAttribLocation(program, "a_TexCoordinate");
        alphaLocation = GLES20.glGetUniformLocation(program, "u_Alpha");
    }


    /**
     * Recompiles only when the GL context id has changed. GL objects die with their context, so
     * the mask VBO is rebuilt together with the program.
     */
    @Override
    public void compile()
    {
        // try to compile this shader program
        if (contextId != ContextManager.getResetCount())
        {
            vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
            fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            program = linkProgram(vertexShader, fragmentShader, attributeNames);
            contextId = ContextManager.getResetCount();

            if (MeshRenderer.useVbo) {
                uploadBuffer();
            }

            Log.v("shader", "shader compiled successfully");
        }
    }


    // upload the mask coordinates to a vertex buffer object
    public void uploadBuffer() {
        // A null buffer fails early with a clear message instead of inside glBufferData.
        if(dataBuffer == null){
            throw new RuntimeException("Buffer is null");
        }

        int buffers[] = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);	//Get Buffer Index
        vertexBuffer = buffers[0];

        // glGenBuffers never hands out 0, so 0 or less means no buffer was created.
        if(vertexBuffer<=0){
            throw new RuntimeException("Error creating virtual buffer object.");
        }

        // glBufferData reads from the buffer's current position, so it is rewound first.
        dataBuffer.position(0);

        // bind buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
        // The size is capacity * 4, which assumes a FloatBuffer; for example, 8 floats (4
        // vertices) give 32 bytes.
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, dataBuffer.capacity() * 4, dataBuffer, GLES20.GL_STATIC_DRAW); // static data

        // Unbinding keeps later client-array attribute calls from being read as offsets into this
        // VBO.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }
}
