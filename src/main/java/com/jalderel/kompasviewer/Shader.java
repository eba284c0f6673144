/*
 * Compiles a vertex and a fragment shader from source, attaches both to a new GLES 2 program and
 * links it, keeping the program handle for later uniform uploads. Every GLES20 call here needs a
 * current GL context on the calling thread, so construction and matrix loading belong on the
 * renderer's GL thread.
 */
package com.jalderel.kompasviewer;

import android.opengl.GLES20;

/**
 * A GLES 2 program built from one vertex and one fragment shader.
 */
public class Shader {
    /**
     * Handle from glCreateProgram; the constructor fills it and linkModelViewProjectionMatrix both
     * binds it and looks up its uniform.
     */
    public int program_Handle;

    public Shader(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);

        program_Handle = GLES20.glCreateProgram();
        GLES20.glAttachShader(program_Handle, vertexShader);
        GLES20.glAttachShader(program_Handle, fragmentShader);
        GLES20.glLinkProgram(program_Handle);
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /**
     * Loads the matrix into u_modelViewProjectionMatrix of this program.
     */
    public void linkModelViewProjectionMatrix(float[] matrix) {
        // glUniformMatrix4fv writes to whichever program is in use, so this program is bound
        // first.
        GLES20.glUseProgram(program_Handle);
        int handle = GLES20.glGetUniformLocation(program_Handle, "u_modelViewProjectionMatrix");
        // Uploads one 4x4 matrix from offset 0, column-major and not transposed, as GLES 2
        // requires.
        GLES20.glUniformMatrix4fv(handle, 1, false, matrix, 0);
    }
}
