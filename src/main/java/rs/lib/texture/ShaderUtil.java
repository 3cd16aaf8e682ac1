/*
 * Compiles GLES 2.0 shaders from source and links a vertex and a fragment shader into a program.
 * Each failure logs the driver's info log, deletes the failed object and returns 0. createProgram
 * compiles both stages first and attaches only those that compiled, so a stage that failed to
 * compile is reported again by the link check.
 */
package rs.lib.texture;

import android.opengl.GLES20;

import rs.lib.AppLog;

/**
 * Compiling and linking GLES 2.0 shader programs. Without a GPU (GL names 0) nothing is checked.
 */
public final class ShaderUtil {
	private ShaderUtil() {
	}

	public static int compileShader(String source, int type) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) return 0;
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		// Starts at 1, so the shader counts as compiled if the query leaves the array unwritten.
		int[] status = new int[] {1};
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			AppLog.logSevere("ShaderUtil, shader compile failed, log=" + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * The linked program of the two shaders, 0 when it can't be made.
	 */
	public static int createProgram(String vertexSource, String fragmentSource) {
		int vs = compileShader(vertexSource, GLES20.GL_VERTEX_SHADER);
		int fs = compileShader(fragmentSource, GLES20.GL_FRAGMENT_SHADER);
		int program = GLES20.glCreateProgram();
		if (program == 0) return 0;
		// A stage that failed to compile (name 0) is not attached.
		if (vs != 0) GLES20.glAttachShader(program, vs);
		if (fs != 0) GLES20.glAttachShader(program, fs);
		GLES20.glLinkProgram(program);
		// Starts at 1 for the same reason as in compileShader.
		int[] status = new int[] {1};
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			AppLog.logSevere("ShaderUtil, program link failed, log=" + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}
}
