/*
 * Draws a cloud sheet as one textured mesh of four horizontal strips. It samples the same
 * repeating texture twice, with two independently scrolling offsets, and mixes the summed alpha
 * between a background and a foreground colour. Setters for size, enabled state and cover gradient
 * post a deferred validation that rebuilds the vertex and index arrays and copies them into direct
 * buffers. doRender draws from those buffers and does nothing until they exist and the base
 * texture binds. doInit compiles the shader once, adding the COVER variant with a per-vertex
 * colour attribute only when a cover gradient is already set at that moment. The texture must be
 * set before validation runs, because vertex building reads its size.
 */
package yo.lib.gl.stage.sky.clouds;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import rs.lib.AppLog;
import rs.lib.color.AlphaColor;
import rs.lib.color.gradient.GradientStop;
import rs.lib.color.gradient.GradientUtils;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.texture.ShaderUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureSprite;
import rs.lib.thread.DeferredCall;

public class DoubleBitmapCloudSheet extends TextureSprite {
	/**
	 * Vertex shader: depth is forced to 1.0 whatever aVertexPosition.z holds, v is flipped, and
	 * each coordinate set is shifted by the xy of its own layer uniform, which is what lets the
	 * two layers scroll independently.
	 */
	private static final String vsSource = 
		"attribute vec3 aVertexPosition;" +
		"attribute vec2 aTexCoord0;" +
		"attribute vec2 aTexCoord1;\n" +
		"#ifdef COVER\n" +
		"attribute vec4 aCover;\n" +
		"#endif\n" +
		"uniform mat4 uMVMatrix;\n" +
		"uniform vec4 uLayer0;" +
		"uniform vec4 uLayer1;" +
		"varying vec2 vTexCoord0;" +
		"varying vec2 vTexCoord1;\n" +
		"#ifdef COVER\n" +
		"varying vec4 vCover;\n" +
		"#endif\n" +
		"void main() {\n" +
		"gl_Position = uMVMatrix * vec4(aVertexPosition.x, aVertexPosition.y, 1.0, 1.0);" +
		"vTexCoord0 = vec2(aTexCoord0.x, 1.0 - aTexCoord0.y) + uLayer0.xy;" +
		"vTexCoord1 = vec2(aTexCoord1.x, 1.0 - aTexCoord1.y) + uLayer1.xy;\n" +
		"#ifdef COVER\n" +
		"vCover = aCover;\n" +
		"#endif\n" +
		"}";
	
	/**
	 * Fragment shader: w is the sum of both samples' alpha, so overlapping clouds can reach 2. The
	 * output is uBackground + uData * w; with COVER, both terms are scaled by one minus the cover
	 * alpha before the premultiplied cover colour is added.
	 */
	private final static String fsSource =
		"precision mediump float;" +
		"varying vec2 vTexCoord0;" +
		"varying vec2 vTexCoord1;\n" +
		"#ifdef COVER\n" +
		"varying vec4 vCover;\n" +
		"#endif\n" +
		"uniform sampler2D uTexture;\n" +
		"uniform vec4 uData;" +
		"uniform vec4 uBackground;" +
		"void main() {\n" +
		"#ifdef COVER\n" +
		"vec4 v2 = uData * (1.0 - vCover.w);\n" +
		"vec4 v3 = uBackground * (1.0 - vCover.w) + vCover;\n" +
		"#else\n" +
		"vec4 v2 = uData;\n" +
		"vec4 v3 = uBackground;\n" +
		"#endif\n" +
		"float w = texture2D(uTexture, vTexCoord0).w + texture2D(uTexture, vTexCoord1).w;\n" +
		"gl_FragColor = v2 * w + v3;" +
		"}";
	
	private static final int N_QUADS = 4;
	private static final int INDEX_COUNT_PER_QUAD = 6;
	/**
	 * Floats per vertex: position x, y, z at 0-2, first texture coordinate at 3-4, second at 5-6,
	 * cover RGBA at 7-10. The stride passed to GL is this times 4 bytes, i.e. 44.
	 */
	private static final int VERTEX_LENGTH = 11;
	
	private int myShader;
	private int myMatrixUniform;
	private int myLayer0Uniform;
	private int myLayer1Uniform;
	private int myDataUniform;
	private int myBackgroundUniform;
	
	private int myVertexPositionId;
	private int myTexCoord0Id;
	private int myTexCoord1Id;
	private int myCoverId;
	
	/**
	 * Four vertices per quad, so 4 * 4 * 11 = 176 floats, built on the CPU and then copied into
	 * myVertexBuffer.
	 */
	private final float[] myVertices = new float[N_QUADS * 4 * VERTEX_LENGTH];
	private final short[] myIndices = new short[N_QUADS * INDEX_COUNT_PER_QUAD];
	
	/**
	 * RGBA in 0..1; the background alpha starts at 0.
	 */
	private final float[] myBackgroundVector = {0.5f, 0.5f, 0.5f, 0};
	private final float[] myForegroundVector = {0.8f, 0.8f, 0.8f, 0};
	/**
	 * Multiplies only the alpha of the foreground-minus-background difference that is sent as
	 * uData.
	 */
	private float myForegroundAlpha = 1;
	
	private Texture myBaseTexture;
	private ArrayList<GradientStop> myCoverGradient;
	private FloatBuffer myVertexBuffer;
	private ShortBuffer myIndexBuffer;
	
	private int myWidth;
	private int myHeight;
	
	private long myPrevMs;
	private boolean myIsPlay = false;
	private boolean myIsEnabled = true;
	/**
	 * Cleared by setCoverGradient and invalidateCoverGradient; the validate runnable sets it back
	 * and rewrites the cover colours.
	 */
	private boolean myCoverGradientVerticesValid = true;
	
	private final Runnable validate = new Runnable() {
		@Override
		public void run() {
			// A disabled or hidden sheet skips the rebuild and nothing is re-queued;
			// setEnabled(true) posts a fresh validation.
			if (!myIsEnabled || !isVisible()) return;
			totalUpdateVertices();
			if (!myCoverGradientVerticesValid) {
				myCoverGradientVerticesValid = true;
				updateCoverGradientInVertices();
			}
		}
	};
	
	private DeferredCall myValidateAction = new DeferredCall(validate, "DoubleBitmapCloudSheet");
	
	/**
	 * One scrolling layer per texture coordinate set: index 0 feeds uLayer0 and index 1 feeds
	 * uLayer1.
	 */
	private final BitmapCloudLayer[] myLayers = new BitmapCloudLayer[2];
	
	/**
	 * Shared scratch colour, overwritten by each gradient sample.
	 */
	private final AlphaColor myTempAlphaColor;
	
	public DoubleBitmapCloudSheet() {
		myLayers[0] = new BitmapCloudLayer();
		myLayers[1] = new BitmapCloudLayer();
		
		myTempAlphaColor = new AlphaColor();
		
		// The default speeds of the two layers have opposite signs.
		setLayerPixelPerSecond(0, 7.5f, 0.8870979f);
		setLayerPixelPerSecond(1, -45, -1.7741958f);
	}
	
	@Override
	public void doInit() {
		createProgramAndUpload();
		// The program exists at this point; the vertex rebuild itself runs later, when the
		// deferred call fires.
		invalidate();
	}
	
	@Override
	protected void doDispose() {
		// setEnabled(false) posts a validation through invalidate, so the pending call must be
		// cancelled after it.
		setEnabled(false);
		myValidateAction.cancelCall();
		myValidateAction.clear();
		myValidateAction = null;
		
		myBaseTexture = null;
		super.doDispose();
	}
	
	@Override
	public void doRender(float[] matrix) {
		if (myVertexBuffer == null || myIndexBuffer == null) return;
		if (!bindBaseTexture(myBaseTexture, 0)) return;
		
		// Wall-clock time divided by AppLog.logScale. While paused, the previous time is reused,
		// so the layer offsets stay put.
		long ms = (long)((double)System.currentTimeMillis() / (AppLog.logScale));
		if (!myIsPlay) ms = myPrevMs;
		myPrevMs = ms;
		
		// Each layer turns the time into its constant vector, whose xy becomes the texture offset
		// in the vertex shader.
		myLayers[0].updateConstantVector(ms);
		myLayers[1].updateConstantVector(ms);
		
		GLES20.glUseProgram(myShader);
		GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);
		
		float[] vector = myLayers[0].getConstantVector();
		GLES20.glUniform4f(myLayer0Uniform, vector[0], vector[1], vector[2], vector[3]);

		vector = myLayers[1].getConstantVector();
		GLES20.glUniform4f(myLayer1Uniform, vector[0], vector[1], vector[2], vector[3]);
		
		// uData is foreground minus background, so w = 1 yields the foreground colour. For
		// example, foreground 0.8 and background 0.5 give 0.3, and 0.5 + 0.3 * 1 = 0.8, while w =
		// 0 leaves the background.
		float dr = myForegroundVector[0];
		float dg = myForegroundVector[1];
		float db = myForegroundVector[2];
		float da = myForegroundVector[3];
			
		dr -= myBackgroundVector[0];
		dg -= myBackgroundVector[1];
		db -= myBackgroundVector[2];
		da -= myBackgroundVector[3];
		
		da *= myForegroundAlpha;
		
		GLES20.glUniform4f(myDataUniform, dr * 1, dg * 1, db * 1, da);
		GLES20.glUniform4f(myBackgroundUniform, myBackgroundVector[0], myBackgroundVector[1], myBackgroundVector[2], myBackgroundVector[3]);
		
		// Standard alpha blending, using the alpha the shader produces.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		
		GLES20.glEnableVertexAttribArray(myVertexPositionId);
		GLES20.glEnableVertexAttribArray(myTexCoord0Id);
		GLES20.glEnableVertexAttribArray(myTexCoord1Id);
		// The cover attribute is touched only when glGetAttribLocation gave it an index of zero or
		// more (i.e. the COVER program was built) and a gradient is still set.
		if (myCoverGradient != null && myCoverId >= 0) GLES20.glEnableVertexAttribArray(myCoverId);
		
		// Each pointer moves the shared FloatBuffer to its attribute's float offset; all of them
		// use the 44-byte stride.
		GLES20.glVertexAttribPointer(myVertexPositionId, 3, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(0));
		GLES20.glVertexAttribPointer(myTexCoord0Id, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(3));
		GLES20.glVertexAttribPointer(myTexCoord1Id, 2, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(5));
		if (myCoverGradient != null && myCoverId >= 0) GLES20.glVertexAttribPointer(myCoverId, 4, GLES20.GL_FLOAT, false, VERTEX_LENGTH * 4, myVertexBuffer.position(7));
		
		// Indices come from the client-side buffer; its capacity is 24, six per quad.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		GLES20.glDisableVertexAttribArray(myVertexPositionId);
		GLES20.glDisableVertexAttribArray(myTexCoord0Id);
		GLES20.glDisableVertexAttribArray(myTexCoord1Id);
		if (myCoverGradient != null && myCoverId >= 0) GLES20.glDisableVertexAttribArray(myCoverId);
	}
	
	public void setSize(int width, int height) {
		// Unchanged sizes return before touching the layers or posting a rebuild.
		if (myWidth == width && myHeight == height) return;
		myWidth = width;
		myHeight = height;
		
		myLayers[0].setSize(width, height);
		myLayers[1].setSize(width, height);
		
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
	
	public void invalidateCoverGradient() {
		// The rebuild samples the gradient, so one must be set.
		if (myCoverGradient == null) throw new IllegalStateException("Cover gradient missing");
		myCoverGradientVerticesValid = false;
		invalidate();
	}
	
	private void invalidate() {
		// Only posts the validate runnable; the rebuild happens when that call runs.
		myValidateAction.postCallback();
	}
	
	public void setLayerPixelPerSecond(int index, float dx, float dy) {
		myLayers[index].setPixelPerSecond(dx, dy);
	}
	
	public ArrayList<GradientStop> createDummyCoverGradient() {
		// Two white stops: alpha 0 at position 128 and alpha 1 at 255, on the 0..255 scale that
		// the vertex builder samples.
		AlphaColor a = new AlphaColor(0xFFFFFF, 0);
		AlphaColor b = new AlphaColor(0xFFFFFF, 1);
		ArrayList<GradientStop> gradient = new ArrayList<GradientStop>();  
		gradient.add(new GradientStop(a.color, 128, a.alpha));
		gradient.add(new GradientStop(b.color, 0xff, Math.min(1, b.alpha)));
		return gradient;
	}
	
	public void setForeground(int color) {
		setForeground(color, 1);
	}
	
	public void setForeground(int color, float alpha) {
		// The colour is stored with alpha 1; the alpha argument is kept separately and applied to
		// the uData alpha in doRender.
		ColorTransform.instance.setRgba(myForegroundVector, color, 1);
		myForegroundAlpha = alpha;
	}
	
	public void setBackground(int color) {
		setBackground(color, 1);
	}
	
	public void setBackground(int color, float alpha) {
		ColorTransform.instance.setRgba(myBackgroundVector, color, alpha);
	}
	
	public void setTexture(Texture texture) {
		myBaseTexture = texture;
		// Repeat mode is needed because strip coordinates accumulate across strips and are shifted
		// by the layer offsets, so they can leave the 0..1 range.
		myBaseTexture.setRepeatMode(true);
		int w = myBaseTexture.getWidth();
		int h = myBaseTexture.getHeight();
		
		// Both layers sample the same texture, so they get the same size.
		myLayers[0].setTextureSize(w, h);
		myLayers[1].setTextureSize(w, h);
	}
	
	public void setCoverGradient(ArrayList<GradientStop> gradient) {
		myCoverGradient = gradient;
		// Only marks the cover as stale; no validation is posted here, and the shader variant was
		// already fixed in doInit.
		myCoverGradientVerticesValid = false;
	}
	
	public ArrayList<GradientStop> getCoverGradient() {
		return myCoverGradient;
	}
	
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
	}
	
	public boolean isPlay() {
		return myIsPlay;
	}
	
	private void updateCoverGradientInVertices() {
		// The top edge of the first strip takes the gradient at position 0.
		GradientUtils.sampleGradient(myCoverGradient, 0, myTempAlphaColor);
		
		int o = 0;
		// For each strip, the top pair reuses the colour sampled for the previous strip's bottom,
		// so shared edges match. Bottoms sample floor(255 * (i + 1) / 4), giving 63, 127, 191 and
		// 255.
		for (int i = 0; i < N_QUADS; i++) {
			fillCoverToVertex(myTempAlphaColor, myVertices, o + 7);
			o += VERTEX_LENGTH;
			fillCoverToVertex(myTempAlphaColor, myVertices, o + 7);
			o += VERTEX_LENGTH;
			
			float v = (float)Math.floor(255f * (i + 1) / N_QUADS);
			GradientUtils.sampleGradient(myCoverGradient, v, myTempAlphaColor);
			
			fillCoverToVertex(myTempAlphaColor, myVertices, o + 7);
			o += VERTEX_LENGTH;
			fillCoverToVertex(myTempAlphaColor, myVertices, o + 7);
			o += VERTEX_LENGTH;
		}
	}
	
	private void createProgramAndUpload() {
		String vsSourceX;
		String fsSourceX;
		// The COVER define is prepended, so only the variant matching the gradient present right
		// now is compiled.
		if (myCoverGradient != null) {
			vsSourceX = "#define COVER\n" + vsSource;
			fsSourceX = "#define COVER\n" + fsSource;
		}
		else {
			vsSourceX = vsSource;
			fsSourceX = fsSource;
		}
		
		int vs = ShaderUtil.compileShader(vsSourceX, GLES20.GL_VERTEX_SHADER);
		int fs = ShaderUtil.compileShader(fsSourceX, GLES20.GL_FRAGMENT_SHADER);
		
		myShader = GLES20.glCreateProgram();
		
		GLES20.glAttachShader(myShader, vs);
		GLES20.glAttachShader(myShader, fs);
		GLES20.glLinkProgram(myShader);
		
		GLES20.glUseProgram(myShader);
		
		myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
		myTexCoord0Id = GLES20.glGetAttribLocation(myShader, "aTexCoord0");
		myTexCoord1Id = GLES20.glGetAttribLocation(myShader, "aTexCoord1");
		// -1 marks the cover attribute as absent for doRender.
		myCoverId = myCoverGradient != null ? GLES20.glGetAttribLocation(myShader, "aCover") : -1;
		
		myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
		myLayer0Uniform = GLES20.glGetUniformLocation(myShader, "uLayer0");
		myLayer1Uniform = GLES20.glGetUniformLocation(myShader, "uLayer1");
		myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
		myBackgroundUniform = GLES20.glGetUniformLocation(myShader, "uBackground");
	}
	
	private void totalUpdateVertices() {
		float width = myWidth;
		float height = myHeight;
		
		int b0;
		
		float ax;
		float ay;
		
		int o = 0;
		
		float zoneWidth;
		float zoneHeight;
		
		float y;
		float tx;
		float ty;
		
		y = 0;
		zoneWidth = width;
		// Four equal strips are stacked top to bottom; for example, a 600 x 1000 size gives
		// zoneHeight 250.
		zoneHeight = height / N_QUADS;
				
		// Repeats per strip: width over texture width across, strip height over texture height
		// down. For example, 600 x 250 over a 512 x 512 texture gives about 1.17 by 0.49.
		tx = zoneWidth / myBaseTexture.getWidth();
		ty = zoneHeight / myBaseTexture.getHeight();
		
		// When width is at least height, the two spans swap to match the quarter-turned mapping
		// below, where the strip's length runs along the texture's v axis.
		if (width >= height) {
			tx = zoneHeight / myBaseTexture.getWidth();
			ty = zoneWidth / myBaseTexture.getHeight();
		}
		
		ax = ay = 0;
		
		Point2 t0 = new Point2(0, 0);
		Point2 t1 = new Point2(0, 0);
		Point2 t2 = new Point2(0, 0);
		Point2 t3 = new Point2(0, 0);
		
		float[] vertices = myVertices;
		
		// The first strip's top edge uses the gradient at 0; later strips inherit the previous
		// bottom colour.
		if (myCoverGradient != null) GradientUtils.sampleGradient(myCoverGradient, 0, myTempAlphaColor);
		
		for (int i = 0; i < N_QUADS; i++) {
			// Portrait: strips follow each other down the texture, with ay advancing by ty.
			// Landscape: the texture is turned a quarter and ax advances by tx per strip.
			if (width < height) {
				t0.setX(ax);
				t0.setY(ay);
				t1.setX(ax + tx);
				t1.setY(ay);
				ay += ty;
				
				t2.setX(ax + tx);
				t2.setY(ay);
				t3.setX(ax);
				t3.setY(ay);
			}
			else {
				t0.setX(ax);
				t0.setY(ay + ty);
				t1.setX(ax);
				t1.setY(ay);
				ax += tx;
				
				t2.setX(ax);
				t2.setY(ay);
				t3.setX(ax);
				t3.setY(ay + ty);
			}
			
			// The second texture coordinates are written to the quads in reverse order
			b0 = (N_QUADS - i - 1) * 4 * VERTEX_LENGTH;
			
			//A
			vertices[o + 0] = 0;
			// y is floored so strip edges fall on whole units; consecutive strips share the same
			// floored edge.
			vertices[o + 1] = (float)Math.floor(y);
			vertices[o + 2] = 1;
			vertices[o + 3] = t0.getX();
			vertices[o + 4] = t0.getY();
			
			// The second coordinate set goes into quad N_QUADS - i - 1 with its corners shifted by
			// two (A gets C's, B gets D's, and so on). Layer 1 therefore sees the texture turned
			// half a turn; for example, strip 0 writes its second coordinates into quad 3, from
			// float 132 onward.
			vertices[b0 + 5] = t2.getX();
			vertices[b0 + 6] = t2.getY();
			if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, vertices, o + 7);
			
			o += VERTEX_LENGTH;
			b0 += VERTEX_LENGTH;
			
			//B
			vertices[o + 0] = 0 + width;
			vertices[o + 1] = (float)Math.floor(y);
			vertices[o + 2] = 1;
			vertices[o + 3] = t1.getX();
			vertices[o + 4] = t1.getY();
			
			vertices[b0 + 5] = t3.getX();
			vertices[b0 + 6] = t3.getY();
			if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, vertices, o + 7);
			
			o += VERTEX_LENGTH;
			b0 += VERTEX_LENGTH;
			
			// Moves to the strip's bottom edge before C and D are written.
			y += zoneHeight;
				
			//C
			if (myCoverGradient != null) {
				// This is the bottom colour of strip i, and it also serves as the top colour of
				// strip i+1, whose A and B use it unchanged.
				float v = (float)Math.floor(255f * (i + 1) / N_QUADS);
				GradientUtils.sampleGradient(myCoverGradient, v, myTempAlphaColor);
			}
			
			vertices[o + 0] = 0 + width;
			vertices[o + 1] = (float)Math.floor(y);
			vertices[o + 2] = 1;
			vertices[o + 3] = t2.getX();
			vertices[o + 4] = t2.getY();
			
			vertices[b0 + 5] = t0.getX();
			vertices[b0 + 6] = t0.getY();
			if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, vertices, o + 7);
			
			o += VERTEX_LENGTH;
			b0 += VERTEX_LENGTH;
			
			//D
			vertices[o + 0] = 0;
			vertices[o + 1] = (float)Math.floor(y);
			vertices[o + 2] = 1;
			vertices[o + 3] = t3.getX();
			vertices[o + 4] = t3.getY();
			
			vertices[b0 + 5] = t1.getX();
			vertices[b0 + 6] = t1.getY();
			if (myCoverGradient != null) fillCoverToVertex(myTempAlphaColor, vertices, o + 7);
			
			o += VERTEX_LENGTH;
		}
		
		o = 0;
		int base = 0;
		short[] indices = myIndices;
		for (int i = 0; i < N_QUADS; i++) {
			// Two triangles per quad, A-B-C and C-D-A. base steps by 4, so the largest index is
			// 15.
			indices[o + 0] = (short)(base + 0);
			indices[o + 1] = (short)(base + 1);
			indices[o + 2] = (short)(base + 2);
			
			indices[o + 3] = (short)(base + 2);
			indices[o + 4] = (short)(base + 3);
			indices[o + 5] = (short)(base + 0);
			
			o += INDEX_COUNT_PER_QUAD;
			base += 4;
		}
		
		ByteOrder order = ByteOrder.nativeOrder();
		// Fresh direct native-order buffers are made on each rebuild; doRender returns early while
		// they are null.
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(order).asShortBuffer();
		myIndexBuffer.put(indices);
		myIndexBuffer.position(0);
		
		myVertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(order).asFloatBuffer();
		myVertexBuffer.put(vertices);
		myVertexBuffer.position(0);
	}
	
	private void fillCoverToVertex(AlphaColor alphaColor, float[] vertices, int vertexOffset) {
		// A null colour yields opaque black.
		if (alphaColor == null) {
			vertices[vertexOffset + 0] = 0;
			vertices[vertexOffset + 1] = 0;
			vertices[vertexOffset + 2] = 0;
			vertices[vertexOffset + 3] = 1;
		}
		else {
			int color = alphaColor.color;
			// Channels are premultiplied by alpha to match the shader's plain addition of vCover.
			// For example, 0xFF8000 at alpha 0.5 gives 0.5, about 0.251, 0 and 0.5.
			vertices[vertexOffset + 0] = alphaColor.alpha * ((color >> 16) & 0xff) / 255.0f;
			vertices[vertexOffset + 1] = alphaColor.alpha * ((color >> 8) & 0xff) / 255.0f;
			vertices[vertexOffset + 2] = alphaColor.alpha * (color & 0xff) / 255.0f;
			vertices[vertexOffset + 3] = alphaColor.alpha;
		}
	}
}
