package rs.lib.texture;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.display.Stage;

/**
 * Draws a display list through GLES20 as batches of textured quads.
 * <p>
 * The list is walked in child order. Each visible {@link TextureSprite2} (sprites, colour
 * rectangles, animated sprites) becomes a quad: its four corners (its frame, or the vertices it
 * set) are transformed by its world transform on the CPU, then by the scene renderer's scratch
 * matrix when one is set (a reflection draws through it), with texture coordinates from its
 * region, a multiplying colour (its lights times its world alpha) and an added colour (its
 * covers). Quads are collected while the texture and blend mode stay the same and drawn in one
 * call when either changes, when the batch is full, before a {@link TextureSprite} draws itself,
 * at a clip change and at the end. A container with a clip rectangle clips its children
 * (scissor). getSpriteCount() and getBatchCount() tell what the last frame drew.
 */
public class StageRenderer {
	private static final int MAX_QUADS = 1024;
	/** x, y, u, v, light rgba, cover rgba */
	private static final int FLOATS_PER_VERTEX = 12;
	private static final int STRIDE = FLOATS_PER_VERTEX * 4;

	private static final String VERTEX_SHADER =
		"uniform mat4 u_projection;\n" +
		"attribute vec2 a_position;\n" +
		"attribute vec2 a_uv;\n" +
		"attribute vec4 a_light;\n" +
		"attribute vec4 a_cover;\n" +
		"varying vec2 v_uv;\n" +
		"varying vec4 v_light;\n" +
		"varying vec4 v_cover;\n" +
		"void main() {\n" +
		"  v_uv = a_uv;\n" +
		"  v_light = a_light;\n" +
		"  v_cover = a_cover;\n" +
		"  gl_Position = u_projection * vec4(a_position, 0.0, 1.0);\n" +
		"}\n";

	private static final String TEXTURE_FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"uniform sampler2D u_texture;\n" +
		"varying vec2 v_uv;\n" +
		"varying vec4 v_light;\n" +
		"varying vec4 v_cover;\n" +
		"void main() {\n" +
		"  vec4 c = texture2D(u_texture, v_uv) * v_light;\n" +
		"  gl_FragColor = vec4(c.rgb + v_cover.rgb * c.a, c.a);\n" +
		"}\n";

	private static final String COLOR_FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"varying vec2 v_uv;\n" +
		"varying vec4 v_light;\n" +
		"varying vec4 v_cover;\n" +
		"void main() {\n" +
		"  gl_FragColor = vec4((v_light.rgb + v_cover.rgb) * v_light.a, v_light.a);\n" +
		"}\n";

	private final SceneRenderer mySceneRenderer;
	private final float[] myVertices = new float[MAX_QUADS * 4 * FLOATS_PER_VERTEX];
	private final FloatBuffer myVertexBuffer;
	private final ShortBuffer myIndexBuffer;
	private final float[] myCorners = new float[8];

	private float[] myProjection;
	private int myTextureProgram = -1;
	private int myColorProgram = -1;

	private int myQuadCount;
	private Texture myBatchTexture;
	private boolean myBatchColored;
	private int myBatchBlendMode = -1;
	private Rectangle myClip;

	private int mySpriteCount;
	private int myBatchCount;
	private int myFrameSpriteCount;
	private int myFrameBatchCount;
	private boolean myIsDisposed;

	private final ArrayList<Rectangle> myClipStack = new ArrayList<>();

	public StageRenderer(SceneRenderer sceneRenderer) {
		mySceneRenderer = sceneRenderer;
		myVertexBuffer = ByteBuffer.allocateDirect(myVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		short[] indices = new short[MAX_QUADS * 6];
		for (int q = 0; q < MAX_QUADS; q++) {
			int v = q * 4;
			int i = q * 6;
			indices[i] = (short) v;
			indices[i + 1] = (short) (v + 1);
			indices[i + 2] = (short) (v + 2);
			indices[i + 3] = (short) v;
			indices[i + 4] = (short) (v + 2);
			indices[i + 5] = (short) (v + 3);
		}
		myIndexBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		myIndexBuffer.put(indices).position(0);
	}

	/**
	 * Clears to the stage's background colour and draws the stage with the projection (column
	 * major 4x4, stage pixels to clip space).
	 */
	public void render(Stage stage, float[] projection) {
		if (myIsDisposed) return;
		myProjection = projection;
		myFrameSpriteCount = 0;
		myFrameBatchCount = 0;
		int c = stage.getBackgroundColor();
		GLES20.glClearColor(((c >> 16) & 0xff) / 255f, ((c >> 8) & 0xff) / 255f, (c & 0xff) / 255f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		myClipStack.clear();
		setClip(null);
		walk(stage);
		flush();
		GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		mySpriteCount = myFrameSpriteCount;
		myBatchCount = myFrameBatchCount;
	}

	/**
	 * Adds the object (and its children) to the current batch; flush() draws it.
	 */
	public void draw(DisplayObject object) {
		if (myIsDisposed) return;
		if (myProjection == null) myProjection = projectionOf(mySceneRenderer);
		walk(object);
	}

	private static float[] projectionOf(SceneRenderer r) {
		float[] m = new float[16];
		int w = Math.max(1, r.getViewWidth());
		int h = Math.max(1, r.getViewHeight());
		m[0] = 2f / w;
		m[5] = -2f / h;
		m[10] = 1;
		m[12] = -1;
		m[13] = 1;
		m[15] = 1;
		return m;
	}

	private void walk(DisplayObject dob) {
		if (!dob.isVisible() || !dob.isWorldVisible()) return;
		if (dob.getWorldAlpha() <= 0) return;
		if (dob instanceof TextureSprite2) {
			addQuad((TextureSprite2) dob);
		} else if (dob instanceof TextureSprite) {
			flush();
			TextureSprite sprite = (TextureSprite) dob;
			if (!mySceneRenderer.isRegistered(sprite)) mySceneRenderer.register(sprite);
			sprite.render(mySceneRenderer, myProjection);
			myFrameSpriteCount++;
			// the sprite may have changed the GL state
			myBatchBlendMode = -1;
			myBatchTexture = null;
		}
		if (dob instanceof DisplayObjectContainer) {
			ArrayList<DisplayObject> children = ((DisplayObjectContainer) dob).getChildren();
			if (children == null || children.isEmpty()) return;
			boolean clipped = dob.getMyClipRect() != null;
			if (clipped) pushClip(dob.getWorldClipRect());
			for (int i = 0; i < children.size(); i++) {
				walk(children.get(i));
			}
			if (clipped) popClip();
		}
	}

	private void pushClip(Rectangle r) {
		myClipStack.add(myClip);
		setClip(r);
	}

	private void popClip() {
		setClip(myClipStack.remove(myClipStack.size() - 1));
	}

	private void setClip(Rectangle r) {
		flush();
		myClip = r;
		if (r == null) {
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			return;
		}
		GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
		int viewHeight = mySceneRenderer.getViewHeight();
		GLES20.glScissor((int) r.getX(), (int) (viewHeight - r.getY() - r.getHeight()), (int) Math.max(0, r.getWidth()), (int) Math.max(0, r.getHeight()));
	}

	private void addQuad(TextureSprite2 sprite) {
		TextureRegion region = sprite.getTexture();
		Texture texture = region != null ? region.getBaseTexture() : null;
		Rectangle frame = region != null ? region.getFrame() : null;
		if (texture != null) {
			if (frame == null || texture.getWidth() <= 0 || texture.getHeight() <= 0) return;
			if (texture.isDisposed()) return;
		}
		boolean colored = texture == null;
		int blendMode = sprite.getBlendMode();
		if (myQuadCount == MAX_QUADS || blendMode != myBatchBlendMode || colored != myBatchColored
			|| (!colored && texture != myBatchTexture)) {
			flush();
			if (!colored && !mySceneRenderer.disposeTexture(texture, sprite.getFiltering())) {
				// the texture has no pixels yet
				return;
			}
			myBatchTexture = texture;
			myBatchColored = colored;
			myBatchBlendMode = blendMode;
		}

		float[] corners = myCorners;
		float[] v = sprite.getMyVertices();
		if (v != null) {
			System.arraycopy(v, 0, corners, 0, 8);
		} else if (frame != null) {
			float w = frame.getWidth();
			float h = frame.getHeight();
			corners[0] = 0; corners[1] = 0;
			corners[2] = w; corners[3] = 0;
			corners[4] = w; corners[5] = h;
			corners[6] = 0; corners[7] = h;
		} else {
			return;
		}

		float u0 = 0, v0 = 0, u1 = 0, v1 = 0;
		if (!colored) {
			float tw = texture.getWidth();
			float th = texture.getHeight();
			u0 = frame.getX() / tw;
			v0 = frame.getY() / th;
			u1 = (frame.getX() + frame.getWidth()) / tw;
			v1 = (frame.getY() + frame.getHeight()) / th;
		}
		float[] uv = new float[] {u0, v0, u1, v0, u1, v1, u0, v1};

		float[] m = sprite.getWorldTransform();
		float[] s = mySceneRenderer.scratchMatrix;
		float alpha = sprite.getWorldAlpha();
		float[] lights = sprite.getMyLights();
		float[] covers = sprite.getMyCovers();
		int o = myQuadCount * 4 * FLOATS_PER_VERTEX;
		for (int i = 0; i < 4; i++) {
			float x = corners[i * 2];
			float y = corners[i * 2 + 1];
			float wx = m[0] * x + m[1] * y + m[2];
			float wy = m[3] * x + m[4] * y + m[5];
			myVertices[o] = s == null ? wx : s[0] * wx + s[1] * wy + s[2];
			myVertices[o + 1] = s == null ? wy : s[3] * wx + s[4] * wy + s[5];
			myVertices[o + 2] = uv[i * 2];
			myVertices[o + 3] = uv[i * 2 + 1];
			int c = i * 4;
			myVertices[o + 4] = lights[c];
			myVertices[o + 5] = lights[c + 1];
			myVertices[o + 6] = lights[c + 2];
			myVertices[o + 7] = lights[c + 3] * alpha;
			myVertices[o + 8] = covers[c];
			myVertices[o + 9] = covers[c + 1];
			myVertices[o + 10] = covers[c + 2];
			myVertices[o + 11] = covers[c + 3];
			o += FLOATS_PER_VERTEX;
		}
		myQuadCount++;
		myFrameSpriteCount++;
	}

	/**
	 * Draws the quads collected so far in one call.
	 */
	public void flush() {
		if (myQuadCount == 0) return;
		if (myTextureProgram == -1) {
			myTextureProgram = ShaderUtil.createProgram(VERTEX_SHADER, TEXTURE_FRAGMENT_SHADER);
			myColorProgram = ShaderUtil.createProgram(VERTEX_SHADER, COLOR_FRAGMENT_SHADER);
		}
		int program = myBatchColored ? myColorProgram : myTextureProgram;
		GLES20.glUseProgram(program);
		switch (myBatchBlendMode) {
			case 1:
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				break;
			case 2:
				GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				break;
			default:
				GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		}
		if (myProjection != null) {
			GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_projection"), 1, false, myProjection, 0);
		}
		if (!myBatchColored) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, myBatchTexture.getGlTextureName());
			GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0);
		}
		int floats = myQuadCount * 4 * FLOATS_PER_VERTEX;
		myVertexBuffer.position(0);
		myVertexBuffer.put(myVertices, 0, floats);
		bindAttribute(program, "a_position", 2, 0);
		bindAttribute(program, "a_uv", 2, 2);
		bindAttribute(program, "a_light", 4, 4);
		bindAttribute(program, "a_cover", 4, 8);
		myIndexBuffer.position(0);
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, myQuadCount * 6, GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);
		myQuadCount = 0;
		myFrameBatchCount++;
	}

	private void bindAttribute(int program, String name, int size, int offset) {
		int location = GLES20.glGetAttribLocation(program, name);
		if (location < 0) return;
		myVertexBuffer.position(offset);
		GLES20.glEnableVertexAttribArray(location);
		GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, STRIDE, myVertexBuffer);
	}

	/**
	 * Quads and self-drawing sprites of the last frame.
	 */
	public int getSpriteCount() {
		return mySpriteCount;
	}

	/**
	 * Draw calls of the last frame.
	 */
	public int getBatchCount() {
		return myBatchCount;
	}

	public void dispose() {
		if (myIsDisposed) return;
		myIsDisposed = true;
		if (myTextureProgram > 0) GLES20.glDeleteProgram(myTextureProgram);
		if (myColorProgram > 0) GLES20.glDeleteProgram(myColorProgram);
		myTextureProgram = -1;
		myColorProgram = -1;
	}
}
