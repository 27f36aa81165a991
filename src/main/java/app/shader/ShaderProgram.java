/*
 * Links a vertex and fragment shader pair into a GL program and binds it for drawing. link expects
 * both shaders already compiled. It reads their handles, binds attribute names to indexes in the
 * vertex shader's order, links, then looks up u_Anim. A static record of the last program bound
 * lets use skip repeated glUseProgram calls.
 */
package app.shader;

import android.opengl.GLES20;

public abstract class ShaderProgram {
    protected final VertexShader vertexShader;
    protected final FragmentShader fragmentShader;

    protected int programId;

    private int animLocation;

    // Program last bound with glUseProgram, so repeated binds are skipped.
    private static ShaderProgram currentProgram = null;

    public ShaderProgram(VertexShader vertexShader, FragmentShader fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    private int createProgram(int vertexShader, int fragmentShader, String[] attributes) {
        int programHandle = GLES20.glCreateProgram();

        if (programHandle != 0) {
            GLES20.glAttachShader(programHandle, vertexShader);
            GLES20.glAttachShader(programHandle, fragmentShader);

            if (attributes != null) {
                for (int i = 0 ; i < attributes.length ; i++) {
                    // The index is the array position. For the point shaders, a_Position gets 0
                    // and a_PointSize gets 1. Binding must come before linking to take effect.
                    GLES20.glBindAttribLocation(programHandle, i, attributes[i]);
                }
            }

            GLES20.glLinkProgram(programHandle);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);

            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(programHandle);
                programHandle = 0;
            }
        }

        if (programHandle == 0) {
            throw new RuntimeException("Error creating simple program at enginev20.core.SimpleShader.");
        }

        return programHandle;
    }

    /**
     * Call this when the bound program may have changed outside use, for example on a new GL
     * context. Otherwise use can skip a bind that is needed.
     */
    public static void clearCurrent() {
        currentProgram = null;
    }

    /**
     * glUniform1f writes to the program currently in use, so call use first. If u_Anim is absent,
     * the location is -1 and GL ignores the write.
     */
    public void setAnim(float value) {
        GLES20.glUniform1f(animLocation, value);
    }

    public void use() {
        if (currentProgram != this) {
            GLES20.glUseProgram(programId);
            currentProgram = this;
        }
    }

    public int getProgramId() {
        return programId;
    }

    public void link() {
        programId = createProgram(vertexShader.getShaderId(), fragmentShader.getShaderId(), vertexShader.getAttributes());

        animLocation = GLES20.glGetUniformLocation(getProgramId(), "u_Anim");
    }
}
