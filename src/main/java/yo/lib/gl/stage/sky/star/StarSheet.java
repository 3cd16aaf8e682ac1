/*
 * Draws a field of twinkling stars as textured quads in one GL ES 2.0 draw call. Changes to size,
 * density, enabled state, visibility or texture post a deferred validate. When the sheet is
 * enabled and visible, validate appends randomly placed stars for the strip of height not yet
 * filled; a width or texture change first drops the buffers so the whole area is refilled. Each
 * star stores its own period, start phase and alpha in its vertices, and the vertex shader turns
 * the time uniform into a short blink, so a frame only sets uniforms and draws. doInit needs a
 * current GL context, since it builds the program and looks up the locations that rendering uses.
 */
package yo.lib.gl.stage.sky.star;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.texture.ShaderUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureSprite;
import rs.lib.thread.DeferredCall;

/**
 * Sprite with its own texture and sheet renderer
 */
public class StarSheet extends TextureSprite {

	/**
	 * Interleaved client-side vertices of VERTEX_LENGTH floats each: x, y, u, v, start phase,
	 * period, alpha; it grows by appending.
	 */
	private FloatBuffer myVertexBuffer;
	/**
	 * Six unsigned-short indices per star, forming two triangles over its four vertices.
	 */
	private ShortBuffer myIndexBuffer;

	private Texture myTexture;

	private int myMatrixUniform;

	private int myShader;

	private DeferredCall myValidateAction;

	private int myVertexPositionId;
	private int myTexCoordId;
	private int myParticleStartPhaseId;
	private int myParticlePeriodId;
	private int myParticleAlphaId;

	/**
	 * Stride in bytes is 7 * 4 = 28.
	 */
	private static final int VERTEX_LENGTH = 7;

	private static final int QUAD_VERTEX_COUNT = 4;

	private static final int INDEX_COUNT_PER_QUAD = 6;

	/**
	 * While the sheet is disabled or hidden nothing is built, which is why setVisible and
	 * setEnabled post this again.
	 */
	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			if (!myIsEnabled || !isVisible()) return;
			updateVertices();
		}
	};

	public StarSheet() {
		super();
		// Star count is divided by the square of this; at 280 dpi it is 0.5, giving four times as
		// many stars per area as at 560 dpi.
		myDpiScale = DisplayConfig.dpi / 560.0F;
		myValidateAction = new DeferredCall(validate, "StarSheet");
	}
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		// Builds the first stars once the program exists.
		invalidate();
	}

	@Override
	protected void doDispose () {
		myValidateAction.cancelCall();
		myValidateAction.clear();
		myValidateAction = null;
		
		myTexture = null;
		super.doDispose();
	}

	/**
	 * Renders and sets the matrix into the shader
	 * 
	 * @param matrix The matrix to be applied
	 */
	@Override
	public void doRender(float[] matrix) {
		// Nothing is drawn until updateVertices has produced at least one star.
		if (myVertexBuffer == null || myIndexBuffer == null) return;
		boolean isBaseTextureValid = bindBaseTexture(myTexture, 1);
		if (!isBaseTextureValid) return;

		// Add program to OpenGL environment
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		// Enable a handle to the triangle vertices
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoordId);
		GLES20.glEnableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glEnableVertexAttribArray(myParticlePeriodId);
		GLES20.glEnableVertexAttribArray(myParticleAlphaId);

		// Prepare the triangle coordinate data
		GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(0));
		// Each pointer starts at the buffer's current float position, so position(n) picks offset
		// n inside every 28-byte vertex: 0 for position, 2 for texture coordinates, then 4, 5 and
		// 6.
		GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(2));
		GLES20.glVertexAttribPointer(myParticleStartPhaseId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(4));
		GLES20.glVertexAttribPointer(myParticlePeriodId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(5));
		GLES20.glVertexAttribPointer(myParticleAlphaId, 1, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(6));

		double t = (double)System.currentTimeMillis() / AppLog.logScale;
		// Wrapping below 3,600,000 keeps the value an exact integer when sent as a float, whose
		// 24-bit mantissa holds integers up to about 16.7 million.
		long ti = ((long)t % (3600 * 1000));

		GLES20.glUniform1f(myConstantTimeUniform, ti);
		// Blink length in uTime units; against periods of 15000 to 29999 it is between 1/15 and
		// about 1/30 of a cycle.
		GLES20.glUniform1f(myConstantBlinkPeriodUniform, 1000);
		// Sheet alpha is sent each frame, so setAlpha needs no vertex rebuild.
		GLES20.glUniform1f(myConstantAlphaUniform, myAlpha);

		// Draw the triangle
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoordId);
		GLES20.glDisableVertexAttribArray(myParticleStartPhaseId);
		GLES20.glDisableVertexAttribArray(myParticlePeriodId);
		GLES20.glDisableVertexAttribArray(myParticleAlphaId);
	}

	/**
	 * t is the star's place in its own cycle. During the first tBlink of it, 2 * abs(t / tBlink -
	 * 0.5) takes alpha from 1 to 0 at tBlink / 2 and back to 1; after that alpha stays at
	 * aParticleAlpha * uAlpha. With period 20000, tBlink is 0.05: a 1000-unit blink, then 19000
	 * units steady.
	 */
	private static final String mySourceVS =
		"uniform float uTime;"+
		"uniform float uBlinkPeriod;"+
		"uniform float uAlpha;"+
		"attribute vec2 aVertexPosition;"+
		"attribute vec2 aTexCoord;"+
		"attribute float aParticleStartPhase;"+
		"attribute float aParticlePeriod;"+
		"attribute float aParticleAlpha;"+
		"uniform mat4 uMVMatrix;"+
		"varying vec2 vTexCoord;"+
		"varying float vAlpha;" +
		"float particleTime;"+
		"float t;"+
		"float tBlink;"+
		"void main(void) {" +
		"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
		"vTexCoord = aTexCoord;" +
		"particleTime = uTime - aParticleStartPhase;"+
		"t = fract(particleTime / aParticlePeriod);"+
		"tBlink = uBlinkPeriod / aParticlePeriod;" +
		"vAlpha = 2.0 * abs(t / tBlink - 0.5) * aParticleAlpha * uAlpha;"+
		"if (t >= tBlink) vAlpha = aParticleAlpha * uAlpha;" +
		"}";

	/**
	 * Only the texture's alpha is scaled; its RGB passes through.
	 */
	private static final String mySourceFS =
		"precision mediump float;" +
		"varying vec2 vTexCoord;"+
		"varying float vAlpha;" +
		"uniform sampler2D uTexture;" +
		"void main(void) {" +
		"gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(1, 1, 1, vAlpha);" +
		"}";

	private int myConstantTimeUniform;
	private int myConstantBlinkPeriodUniform;
	private int myConstantAlphaUniform;

	/**
	 * Creates GL program
	 */
	private void createProgramAndUpload() {

		final int vertexShader = ShaderUtil.compileShader(mySourceVS, GLES20.GL_VERTEX_SHADER);
		final int fragmentShader = ShaderUtil.compileShader(mySourceFS, GLES20.GL_FRAGMENT_SHADER);

		myShader = GLES20.glCreateProgram();
		GLES20.glAttachShader(myShader, vertexShader);
		GLES20.glAttachShader(myShader, fragmentShader);
		GLES20.glLinkProgram(myShader);
		GLES20.glUseProgram(myShader);

		// The names must match the shader source; a name the linker did not keep returns -1.
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
		myParticleStartPhaseId = GLES20.glGetAttribLocation(myShader, "aParticleStartPhase");
		myParticlePeriodId = GLES20.glGetAttribLocation(myShader, "aParticlePeriod");
		myParticleAlphaId = GLES20.glGetAttribLocation(myShader, "aParticleAlpha");
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myConstantTimeUniform = GLES20.glGetUniformLocation(myShader, "uTime");
		myConstantBlinkPeriodUniform = GLES20.glGetUniformLocation(myShader, "uBlinkPeriod");
		myConstantAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
	}

	/**
	 * A width change discards every star, because stars span the full width; a height change alone
	 * keeps them and only adds the new strip.
	 */
	public void setSize(int width, int height) {
		if (myWidth != width || myHeight != height) {
			if (myWidth != width) {
				myWidth = width;
				totalInvalidate();
			}
			myHeight = height;
			invalidate();
		}
	}
	
	private int myWidth;
	private int myHeight;

	private void updateVertices() {
		if (myWidth == 0) return;

		// Only the band above what is already filled gets stars.
		int height = myHeight - myFilledHeight;
		int area = myWidth * height;
		// Negative when the sheet got shorter than the filled height; existing stars are kept.
		if (area < 0) return;

		// Example: a 1000 x 500 band, density 1 and dpiScale 1 give 0.002 * 500000 = 1000 stars.
		double N = 0.002 * area * myDensity / (myDpiScale * myDpiScale);
		int starCount = (int)Math.ceil(N);
		int usedVertexCount = myVertexBuffer == null ? 0 : myVertexBuffer.capacity() / VERTEX_LENGTH;
		// Unsigned short indices can address at most 65536 vertices in total.
		starCount = Math.min(starCount, (65536 - usedVertexCount) / QUAD_VERTEX_COUNT);
		// Zero when area or density is zero, or when the 65536-vertex limit is reached.
		if (starCount == 0) return;

		float[] vertices = new float[starCount * QUAD_VERTEX_COUNT * VERTEX_LENGTH];

		for (int i = 0, index = 0; i < starCount; i++) {

			float x = (int)Math.floor(Math.random() * myWidth);
			// Each band sits above the last in negative y: with 300 filled and a 200 band, y falls
			// in -499..-300.
			float y = - myFilledHeight - (int)Math.floor(Math.random() * height);

			float phase0 = (float)Math.random();
			float alpha = (float)Math.random();
			// Period is 15000 to 29999; the first random alpha sets startPhase as a fraction of it
			// before alpha is drawn again below.
			float period = (int)((phase0 * 15 + 15) * 1000);
			float startPhase = alpha * period;
			
			float size = (float) (0.5 + Math.random() * 0.99f);

			// About 5% of stars get full alpha; the rest get 0.3 to 1.0.
			if (alpha < 0.95f) {
				alpha = (float) (0.3f + Math.random() * 0.7f);
			} else {
				alpha = 1;
			}

			// top left
			vertices[index++] = x;
			vertices[index++] = y;
			vertices[index++] = 0f;
			vertices[index++] = 0f;
			vertices[index++] = startPhase;
			vertices[index++] = period;
			vertices[index++] = alpha;

			// top right
			vertices[index++] = x + size;
			vertices[index++] = y;
			vertices[index++] = 1f;
			vertices[index++] = 0f;
			vertices[index++] = startPhase;
			vertices[index++] = period;
			vertices[index++] = alpha;

			// bottom left
			vertices[index++] = x;
			vertices[index++] = y + size;
			vertices[index++] = 0f;
			vertices[index++] = 1f;
			vertices[index++] = startPhase;
			vertices[index++] = period;
			vertices[index++] = alpha;

			// bottom right
			vertices[index++] = x + size;
			vertices[index++] = y + size;
			vertices[index++] = 1f;
			vertices[index++] = 1f;
			vertices[index++] = startPhase;
			vertices[index++] = period;
			vertices[index++] = alpha;
		}

		short[] indices = new short[starCount * INDEX_COUNT_PER_QUAD];

		short indicesOffset = 0;
		// Indices continue after the existing vertices. The short wraps past 32767, but GL reads
		// it as unsigned, so vertex 40000 stored as -25536 still addresses 40000.
		if (myVertexBuffer != null) indicesOffset = (short)(myVertexBuffer.capacity() / VERTEX_LENGTH);

		for (int i = 0, index = 0; i < starCount; i++) {
			// With vertex order top-left, top-right, bottom-left, bottom-right, triangles (0,1,2)
			// and (1,3,2) cover the quad.
			indices[index++] = (short)(indicesOffset + 0);
			indices[index++] = (short)(indicesOffset + 1);
			indices[index++] = (short)(indicesOffset + 2); 
			indices[index++] = (short)(indicesOffset + 1); 
			indices[index++] = (short)(indicesOffset + 3);
			indices[index++] = (short)(indicesOffset + 2);
			indicesOffset += QUAD_VERTEX_COUNT;
		}

		ByteOrder bo = ByteOrder.nativeOrder();

		// allocate vertex buffer
		if (myVertexBuffer == null) {
			myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * Float.SIZE / 8).order(bo).asFloatBuffer();
		} else {
			myVertexBuffer.position(0);
			// A direct buffer cannot grow, so the old contents are copied out, a larger buffer is
			// allocated and refilled, and then the new vertices are appended.
			float[] backup = new float[myVertexBuffer.capacity()];
			myVertexBuffer.position(0);
			myVertexBuffer.get(backup);
			myVertexBuffer = ByteBuffer.allocateDirect((backup.length + vertices.length) * Float.SIZE / 8).order(bo).asFloatBuffer();
			myVertexBuffer.position(0);
			myVertexBuffer.put(backup);
		}
		myVertexBuffer.put(vertices);
		// put leaves the position at the end; the render pointers and glDrawElements read from the
		// current position, so both buffers are rewound.
		myVertexBuffer.position(0);

		// allocate index buffer
		if (myIndexBuffer == null) {
			myIndexBuffer = ByteBuffer.allocateDirect(indices.length * Short.SIZE / 8).order(bo).asShortBuffer();
		} else {
			myIndexBuffer.position(0);
			short[] backup = new short[myIndexBuffer.capacity()];
			myIndexBuffer.position(0);
			myIndexBuffer.get(backup);
			myIndexBuffer  = ByteBuffer.allocateDirect((backup.length + indices.length) * Short.SIZE / 8).order(bo).asShortBuffer();
			myIndexBuffer.position(0);
			myIndexBuffer.put(backup);
		}

		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);

		// Marks this band filled so the next call covers only height added later.
		myFilledHeight += height;
	}

	private int myFilledHeight = 0;

	private void invalidate() {
		myValidateAction.postCallback();
	}

	/**
	 * Clears all stars; the next validate rebuilds over the whole height.
	 */
	private void totalInvalidate() {
		myFilledHeight = 0;
		myVertexBuffer = null;
		myIndexBuffer = null;
		invalidate();
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		// validate skips hidden sheets, so stars missed while hidden are built now.
		if (value) {
			invalidate();
		}
	}

	public void setDensity(float value) {
		// Only bands added later use the new density: with the height already filled, validate
		// adds nothing.
		if (myDensity == value) return;
		myDensity = value;
		invalidate();
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		invalidate();
	}
	
	@Override
	public void setAlpha(float value) {
		myAlpha = value;
	}

	public void setTexture(Texture value) {
		if (myTexture == value) return;
		myTexture = value;
		// A new texture regenerates every star.
		totalInvalidate();
	}

	private float myDpiScale = 1;
	private float myDensity = 1;
	private boolean myIsEnabled = true;
	public boolean play = false;
	private float myAlpha = 1;
}
