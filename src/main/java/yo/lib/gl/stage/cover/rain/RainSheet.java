/*
 * Draws falling rain as one GL batch of textured quads. Each drop's vertices carry a random phase,
 * period and travel distance, and the vertex shader slides each quad along y using fract(uData *
 * period + offset). Animating every drop therefore needs only one uniform per frame. The whole
 * sprite is rotated toward the combined wind and fall velocity. Size and density changes drop the
 * buffers and post a deferred rebuild, which runs only while the sheet is enabled and visible, and
 * doRender draws nothing until the buffers exist.
 */
package yo.lib.gl.stage.cover.rain;

import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.AppLog;
import rs.lib.DisplayConfig;
import rs.lib.display.Point2;
import rs.lib.texture.ShaderUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureSprite;
import rs.lib.thread.DeferredCall;

public class RainSheet extends TextureSprite {

    /**
     * Vertices per drop quad; it also caps the drop count so every index fits 16 bits.
     */
    private static final int QUAD_VERTEX_COUNT = 4;
    private static final int PARTICLE_TILE_COUNT = 1;
    private static final int PARTICLE_WIDTH = 5;
    private static final int PARTICLE_HEIGHT = 70;
    /**
     * Floats per vertex: x, y, u, v, phase offset, period, travel distance and alpha, which gives
     * the 32-byte stride used in doRender.
     */
    private static final int VERTEX_LENGTH = 8;
    private static final float PIXELS_PER_METER = 70;
    private static final float DROP_SPEED = 13; // drop fall speed determines the time needed for the drop to fall, the less the longer.
    /**
     * As fract(k) goes from 0 to 1, a vertex's y moves from -aDeltaY/2 to +aDeltaY/2 and then
     * wraps, so each drop loops. For example, aDeltaY 1000 and fract 0.25 give a y offset of -250.
     */
    private static final String vsSource = "" +
            "attribute vec2 aVertexPosition;" +
            "attribute vec2 aTexCoord;" +
            "attribute float aOrtOffset;" +
            "attribute float aPeriod;" +
            "attribute float aDeltaY;" +
            "attribute float aAlpha;" +
            "varying float vAlpha;" +
            "uniform float uData;" +
            "uniform mat4 uMVMatrix;" +
            "varying vec2 vTexCoord;" +
            "void main() {" +
            "    float k = uData * aPeriod + aOrtOffset;" +
            "    float y = aVertexPosition.y + fract(k) * aDeltaY - aDeltaY / 2.0;" +
            "    gl_Position = uMVMatrix * vec4(aVertexPosition.x, y, 1, 1);" +
            "    vTexCoord = aTexCoord;" +
            "    vAlpha = aAlpha;" +
            "}";

    /**
     * Texture colour is kept, and its alpha is multiplied by the sprite alpha (uAlpha) and the
     * per-vertex alpha.
     */
    private static final String fsSource = "" +
            "precision mediump float;" +
            "varying vec2 vTexCoord;" +
            "uniform sampler2D uTexture;" +
            "uniform float uAlpha;" +
            "varying float vAlpha;" +
            "void main() {" +
            "    gl_FragColor = texture2D(uTexture, vTexCoord) * vec4(vec3(1, 1, 1), uAlpha * vAlpha);" +
            "}";

    private final Texture myTexture;

    /**
     * dpi / 160, so 1 at 160 dpi; it scales drop size, drop count and speeds.
     */
    private float myDpiScale = 1;
    /**
     * Sheet diagonal in pixels; 0 means no size yet, and buffer builds are skipped.
     */
    private int myLength = 0;
    private float myDensity = 1;
    private float myWindSpeedMs = 0;
    private boolean myIsPlay = false;

    private boolean myIsEnabled = true;
    /**
     * Accumulated play time in the clock units of doRender; myPrevTime is the last clock sample.
     */
    private long myTime = 0;
    private long myPrevTime = 0;
    /**
     * Subtracted from myTime * speed so that a speed change does not make the drops jump.
     */
    private float myXCorrection = 0;
    private float myLastSpeedPps = 0;

    private DeferredCall myValidateAction;

    /**
     * Deferred builder. It is skipped while the sheet is disabled or hidden, and
     * totalUpdateVertices returns at once if buffers already exist, so extra posts cost little.
     */
    private final Runnable validate = new Runnable() {
        public void run() {
            if(!myIsEnabled ||!isVisible()) return;
            totalUpdateVertices();
        }
    };


    public RainSheet(Texture texture) {

        myValidateAction = new DeferredCall(validate, "RainSheet");
        myTexture = texture;
        myDpiScale = DisplayConfig.dpi / 160.0f;
    }

    @Override
    public void doInit() {
        // Uses the same scaled clock as doRender, so the first frame's dt starts near zero.
        myPrevTime = (long)((double)(System.currentTimeMillis()) / AppLog.logScale);
        createProgramAndUpload();
        invalidateBuffers();
    }

    protected void doDispose() {
        setEnabled(false);
        myValidateAction.cancelCall();
        myValidateAction.clear();
        myValidateAction = null;
        super.doDispose();
    }

    public void doRender(float[] matrix) {
        // No frame is drawn until both buffers are built or when the texture cannot be bound.
        if(!isVisible() || myVertexBuffer == null || myIndexBuffer == null) return;

        if(!bindBaseTexture(myTexture, 1)) return;

        GLES20.glUseProgram(myShader);
        GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, matrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Horizontal (wind) and vertical (fall) speeds in scaled pixels. With dpiScale 3 and wind
        // 5, x = 350, y = 910, v ≈ 975, and the angle atan2(-350, 910) ≈ -0.367.
        float x = myWindSpeedMs * PIXELS_PER_METER * myDpiScale / 3f;
        float y = DROP_SPEED * PIXELS_PER_METER * myDpiScale / 3f;
        float v = (float)Math.sqrt(x * x + y * y);
        float a = (float)Math.atan2(-x, y);
        setRotation(a);

        long currentTime = (long)((double)(System.currentTimeMillis()) / AppLog.logScale);
        // While paused, the current time equals the previous sample, so dt is 0 and the animation
        // freezes.
        if(!myIsPlay) currentTime = myPrevTime;

        int dt = (int)(currentTime - myPrevTime);
        myPrevTime = currentTime;
        if(myTime < 0) myTime = 0;
        myTime += dt;
        // Above 0x0FFFFFFF (268435455) the time restarts at 0, so myTime * v stays bounded.
        if(myTime > 0x0FFFFFFF)
            myTime = 0;

        // Adding (new v - old v) * myTime to the correction keeps uData unchanged at the switch.
        // With time 1000 and v going from 900 to 1000, the correction grows by 100000, and 1000000
        // - (c + 100000) equals 900000 - c.
        if(myLastSpeedPps != v) {
            float dv = v - myLastSpeedPps;
            myLastSpeedPps = v;
            myXCorrection += dv * myTime;
        }
        GLES20.glUniform1f(myDataUniform, myTime * v - myXCorrection);
        GLES20.glUniform1f(myAlphaUniform, getAlpha());

        GLES20.glEnableVertexAttribArray(myVertexPositionId);
        GLES20.glEnableVertexAttribArray(myTexCoordId);
        GLES20.glEnableVertexAttribArray(myOrtOffsetId);
        GLES20.glEnableVertexAttribArray(myPeriodId);
        GLES20.glEnableVertexAttribArray(myDeltaYId);
        GLES20.glEnableVertexAttribArray(myAlphaId);

        // The stride is 2 * 4 * 4 = 32 bytes = 8 floats, and the buffer positions 0, 2, 4, 5, 6
        // and 7 select each attribute's first float.
        GLES20.glVertexAttribPointer(myVertexPositionId, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(myTexCoordId, 2, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(myOrtOffsetId, 1, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(4));
        GLES20.glVertexAttribPointer(myPeriodId, 1, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(5));
        GLES20.glVertexAttribPointer(myDeltaYId, 1, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(6));
        GLES20.glVertexAttribPointer(myAlphaId, 1, GLES20.GL_FLOAT, false, 2 * 4 * 4, myVertexBuffer.position(7));

        // Six indices per drop, two triangles each.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, myIndexBuffer);

        GLES20.glDisableVertexAttribArray(myVertexPositionId);
        GLES20.glDisableVertexAttribArray(myTexCoordId);
        GLES20.glDisableVertexAttribArray(myOrtOffsetId);
        GLES20.glDisableVertexAttribArray(myPeriodId);
        GLES20.glDisableVertexAttribArray(myDeltaYId);
        GLES20.glDisableVertexAttribArray(myAlphaId);
    }

    public void setSize(int width, int height) {
        // The diagonal is used so the rotated sheet stays covered; e.g. 1080x1920 gives 2202. Only
        // a changed length triggers a rebuild.
        int length = (int)Math.sqrt(width * width + height * height);
        if(myLength != length) {
            myLength = length;
            invalidateBuffers();
            }
        }

    public void setWindSpeedMs(float windSpeedMs) {
        // Wind only affects rotation and speed in doRender, so no rebuild is needed.
        if(myWindSpeedMs != windSpeedMs)
            myWindSpeedMs = windSpeedMs;
        }

    public void setDensity(float density) {
        if(myDensity != density) {
            myDensity = density;
            // Density sets the drop count, so the buffers must be rebuilt.
            invalidateBuffers();
        }
    }

    /**
     * Attribute and uniform locations, filled in by createProgramAndUpload.
     */
    private int myOrtOffsetId;
    private int myPeriodId;
    private int myDeltaYId;
    private int myShader = 0;
    private int myVertexPositionId;
    private int myTexCoordId;
    private int myMatrixUniform;
    private int myDataUniform;
    private int myAlphaUniform;
    private int myAlphaId;

    /**
     * Compiles and links both shaders, then looks up the locations that doRender uses; it is
     * called from doInit.
     */
    private void createProgramAndUpload() {
        int vs = ShaderUtil.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);
        int fs = ShaderUtil.compileShader(fsSource, GLES20.GL_FRAGMENT_SHADER);

        myShader = GLES20.glCreateProgram();
        GLES20.glAttachShader(myShader, vs);
        GLES20.glAttachShader(myShader, fs);
        GLES20.glLinkProgram(myShader);

        GLES20.glUseProgram(myShader);

        myVertexPositionId = GLES20.glGetAttribLocation(myShader, "aVertexPosition");
        myTexCoordId = GLES20.glGetAttribLocation(myShader, "aTexCoord");
        myOrtOffsetId = GLES20.glGetAttribLocation(myShader, "aOrtOffset");
        myPeriodId = GLES20.glGetAttribLocation(myShader, "aPeriod");
        myDeltaYId = GLES20.glGetAttribLocation(myShader, "aDeltaY");
        myAlphaId= GLES20.glGetAttribLocation(myShader, "aAlpha");

        myMatrixUniform = GLES20.glGetUniformLocation(myShader, "uMVMatrix");
        myDataUniform = GLES20.glGetUniformLocation(myShader, "uData");
        myAlphaUniform = GLES20.glGetUniformLocation(myShader, "uAlpha");
    }

    /**
     * Null means a build is pending; doRender skips drawing while either buffer is null.
     */
    private ShortBuffer myIndexBuffer;
    private FloatBuffer myVertexBuffer;

    private void totalUpdateVertices() {
        // Without a size nothing is built; a later setSize invalidates the buffers and posts the
        // build again.
        if(myLength == 0) return;

        // Existing buffers are kept; invalidateBuffers nulls them to force a rebuild.
        if(myVertexBuffer != null && myIndexBuffer != null) return;

        long renderDt = (long)((double)(System.currentTimeMillis()) / AppLog.logScale);
        float screenDiagonal = myLength;
        float particleWidth = PARTICLE_WIDTH * myDpiScale / 3f;
        float particleHeight = PARTICLE_HEIGHT * myDpiScale / 3f;
        // Drop count grows with the square of the diagonal and density and shrinks with dpi
        // squared; counts above 50000 are reported, and n is capped so that every index of its
        // n * 4 vertices fits unsigned short.
        float sqMeters = screenDiagonal * screenDiagonal * 0.001f;
        // Example: diagonal 2202, density 1 and dpiScale 3 give sqMeters 4848.8; times 6 and
        // rounded up that is 29093, and divided by 9 it is 3232 drops.
        int maxCount = (int)(Math.ceil(sqMeters * 3f * 2f * myDensity) / (myDpiScale * myDpiScale));
        int n;
        if(maxCount > 50000) {
            n = 50000;
            Crashlytics.setFloat("width",screenDiagonal);
            Crashlytics.setFloat("height", screenDiagonal);
            Crashlytics.setFloat("myDpiScale", myDpiScale);
            Crashlytics.setFloat("myDensity", myDensity);
            Crashlytics.setInt("n", maxCount);
            Crashlytics.logException(new IllegalStateException("Too many rain particles"));
        }
        else {
            n = maxCount;
        }
        if(n > 65536 / QUAD_VERTEX_COUNT) n = 65536 / QUAD_VERTEX_COUNT;

        // Quad corners centred on the drop's x, from y 0 to particleHeight; at dpiScale 3 that is
        // 5 by 70 pixels.
        Point2 p0 = new Point2(-particleWidth / 2, 0);
        Point2 p1 = new Point2(particleWidth / 2, 0);
        Point2 p2 = new Point2(-particleWidth / 2, particleHeight);
        Point2 p3 = new Point2(particleWidth / 2, particleHeight);

        // tile size in texture size units
        int textureTilePixelSize = (int)(particleWidth * 1);
        // The tile width is rounded up to a power of two and u spans width / power; e.g. width 5
        // gives 8 and tileSize 0.625.
        int textureTileSize = getNextPowerOfTwo(textureTilePixelSize);
        float textureTileSize2 = textureTileSize;
        float tileSize = textureTilePixelSize / textureTileSize2 / 1;

        try {
            float[] floatBufferData = new float[4 * VERTEX_LENGTH * n];

            int c = 0;
            for(int i = 0; i < n; i++) {
                // A single tile is used, so u always runs from 0 to tileSize and v from 0 to 1.
                int tileIndex = 0;
                int tileCol = tileIndex % 1;
                int tileRow = tileIndex / 1;
                float u = tileCol * tileSize;
                float v = tileRow;
                float u0 = u;
                float v0 = v;
                float u1 = u + tileSize;
                float v1 = v + 1;

                // x is uniform across the diagonal and centred on 0; y stays 0 because the shader
                // supplies the vertical position.
                float x = (float)(Math.random() * screenDiagonal - screenDiagonal / 2);
                float y = 0.0f;

                // A random phase in [0, 1) spreads the drops along their paths.
                float ortOffset = (float)Math.random();
                // Travel distance (aDeltaY): the diagonal plus the drop height, so a drop leaves
                // fully before it wraps.
                float speedPps = screenDiagonal + particleHeight;
                // One cycle ends when uData * period reaches 1, i.e. after 1000 * speedPps / (r *
                // v) time units, with r random in 2..4. With speed 2300, v 975 and r 3 that is
                // about 786 units.
                float period = 1 / (1000 * speedPps / (2 + (float)Math.random() * 2));
                // Gain lies in 0.75..1. The top corners get half of it and the bottom corners all
                // of it, so each streak fades toward its top.
                float gain = (float)(0.75 + Math.random() * 0.25);

                float[] pVertices = floatBufferData;
                for(int t = 0; t < 1; t++) {
                    int j = c;
                    pVertices[j++] = x + p0.getX();
                    pVertices[j++] = y + p0.getY();
                    pVertices[j++] = u0;
                    pVertices[j++] = v0;
                    pVertices[j++] = ortOffset;
                    pVertices[j++] = period;
                    pVertices[j++] = speedPps;
                    pVertices[j++] = 0.5f * gain;

                    pVertices[j++] = x + p1.getX();
                    pVertices[j++] = y + p1.getY();
                    pVertices[j++] = u1;
                    pVertices[j++] = v0;
                    pVertices[j++] = ortOffset;
                    pVertices[j++] = period;
                    pVertices[j++] = speedPps;
                    pVertices[j++] = 0.5f * gain;

                    pVertices[j++] = x + p2.getX();
                    pVertices[j++] = y + p2.getY();
                    pVertices[j++] = u0;
                    pVertices[j++] = v1;
                    pVertices[j++] = ortOffset;
                    pVertices[j++] = period;
                    pVertices[j++] = speedPps;
                    pVertices[j++] = gain;

                    pVertices[j++] = x + p3.getX();
                    pVertices[j++] = y + p3.getY();
                    pVertices[j++] = u1;
                    pVertices[j++] = v1;
                    pVertices[j++] = ortOffset;
                    pVertices[j++] = period;
                    pVertices[j++] = speedPps;
                    pVertices[j++] = gain;

                    c = j;
                }
            }

            // Triangles (0,1,2) and (1,3,2) per quad, with ci advancing 4 vertices per drop.
            short[] ia = new short[n * 2 * 3];
            int cc = 0;
            int ci = 0;
            for(int t = 0; t < n; t++) {
                int j = cc;
                ia[j++] = (short)(ci + 0);
                ia[j++] = (short)(ci + 1);
                ia[j++] = (short)(ci + 2);
                ia[j++] = (short)(ci + 1);
                ia[j++] = (short)(ci + 3);
                ia[j++] = (short)(ci + 2);
                ci += 4;
                cc = j;
            }

            // Direct buffers in native byte order, as GL reads them from native memory.
            ByteOrder order = ByteOrder.nativeOrder();

            myIndexBuffer = ByteBuffer.allocateDirect(ia.length * 2).order(order).asShortBuffer();
            myIndexBuffer.put(ia);
            myIndexBuffer.position(0);

            myVertexBuffer = ByteBuffer.allocateDirect(floatBufferData.length * 4).order(order).asFloatBuffer();
            myVertexBuffer.put(floatBufferData);
            myVertexBuffer.position(0);
        } catch (OutOfMemoryError e) {
            Crashlytics.setLong("n", n);
            throw e;
        }
    }

    /**
     * Posts the deferred build without dropping buffers, so it only builds when buffers are
     * missing.
     */
    private void invalidate() {
        myValidateAction.postCallback();
    }

    private void invalidateBuffers() {
        myVertexBuffer = null;
        myIndexBuffer = null;
        myValidateAction.postCallback();
    }

    public void setVisible(boolean value) {
        if (isVisible() == value) return;
        super.setVisible(value);
        // Becoming visible posts the build, since validate skips while the sheet is hidden.
        if(value) invalidate();
    }

    public void setPlay(boolean value) {
        if(myIsPlay != value)
            myIsPlay = value;
    }

    public boolean getEnabled() {
        return myIsEnabled;
    }


    public void setEnabled(boolean value) {
        if(myIsEnabled != value) {
            myIsEnabled = value;
            // Any toggle posts validate, which returns at once when the sheet is disabled.
            invalidate();
        }
    }

    // Rounds up to the next power of two; returns the input if it already is one
    private static int getNextPowerOfTwo(int x) {
        // Decrementing first keeps exact powers unchanged, then the high bits are smeared down;
        // e.g. 5 becomes 4, then 7, then 8. Zero gives 0.
        x--;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        x++;
        return x;
    }


}
