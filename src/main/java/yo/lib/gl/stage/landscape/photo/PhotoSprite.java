/*
 * Draws a landscape photo as one textured quad through a custom OpenGL ES 2.0 program. Depending
 * on which optional textures are present, the program adds depth-based air haze and parallax
 * displacement. The constructor only stores the stage model and the textures; doInit builds the
 * program and the direct buffers. Setters and stage-model change events only mark the sprite
 * invalid, and the next doRender runs validate to rebuild the quad and air values before uploading
 * uniforms and drawing. Changing parallax enablement or quality recompiles the fragment shader,
 * and each compile fetches fresh uniform and attribute locations.
 */
package yo.lib.gl.stage.landscape.photo;

import android.opengl.GLES20;
import android.text.TextUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import rs.lib.AppLog;
import rs.lib.core.BuildFlags;
import rs.lib.core.color.ColorTransform;
import rs.lib.display.Point2;
import rs.lib.display.SignalSource;
import rs.lib.core.event.Event;
import rs.lib.core.event.Listener;
import rs.lib.texture.ShaderUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureSprite;

import yo.lib.gl.stage.landscape.DepthInfo;
import yo.lib.gl.stage.model.AirModel;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The sprite's own vertices span the photo texture's pixel size, grown by the parallax radius.
 * Texture unit 0 holds the photo, unit 1 the depth map and unit 2 the parallax map, and the
 * sampler uniforms are set to match.
 */
public class PhotoSprite extends TextureSprite {
    /**
     * The focus value is the depth that parallax leaves still, since the shader shifts by (depth -
     * focus) * offset with depth = 1 - parallax red. At FOCUS_NEAR (0), pixels whose parallax red
     * is 1 do not move.
     */
    public static final float FOCUS_NEAR = 0.0f;
    public static final float FOCUS_MIDDLE = 0.5f;
    public static final float FOCUS_FAR = 1.0f;
    /**
     * Eight floats per vertex: x, y, u, v, then r, g, b, a light. This gives the 32-byte stride
     * used in doRender.
     */
    private static final int VERTEX_SIZE = 8;
    /**
     * Two triangles, (0,1,2) and (0,2,3), cover the four-vertex quad.
     */
    private static final int INDEX_COUNT = 6;
    /**
     * Distances in meters are uploaded divided by this value, and the depth shaders multiply each
     * computed distance back by it. This keeps uniform magnitudes small in mediump arithmetic. For
     * example, a near distance of 50 m is sent as 0.05 and becomes 50 again in the shader.
     */
    private static final float PRECISION_ADJUSTMENT_K = 1000;
    private final float[] myVertices = new float[4 * VERTEX_SIZE];
    private final short[] myIndices = new short[INDEX_COUNT];
    private final Texture myTexture;
    private final Texture myDepthTexture;
    private final Texture myParallaxTexture;
    private final YoStageModel myStageModel;
    private final DepthInfo myDepthInfo;
    private final SignalSource myRenderer;
    private FloatBuffer myVertexBuffer;
    private ShortBuffer myIndexBuffer;
    private int myLightAttribute;
    private int myTexCoordAttribute;
    private int myVertexPositionAttribute;
    private int myTextureUniform;
    private int myParallaxTextureUniform;
    private int myParallaxOffsetUniform;
    private int myParallaxFocusUniform;
    private int myAirColorUniform;
    private int myDepthTextureUniform;
    private int myMatrixUniform;
    /**
     * Any stage-model change marks the sprite invalid, so validate re-reads mist and air color
     * before the next draw.
     */
    private Listener<Event> onStageChange = (e) -> invalidate();
    private int nearMetersUniform;
    private int farMetersUniform;
    private int horizonStartDepthUniform;
    private int horizonMetersUniform;
    private int horizonKUniform;
    private int horizonGraphShiftXUniform;
    private int myVisibilityKUniform;
    /**
     * The fog density for the depth shaders. validate refreshes it from the air model, using the
     * larger of the clean-air constant and the mist value.
     */
    private float myVisibilityK = 0;
    private float[] myAirColor = new float[3];
    private Point2 myParallaxOffset = new Point2();
    private Point2 myParallaxRadius = new Point2();
    private float myParallaxFocus = 0;
    /**
     * The values -1 and 1 select the simple parallax shader. Any other value is passed to the
     * high-quality shader as its QUALITY define.
     */
    private int myParallaxQuality = -1;
    private int myProgram = 0;
    private int myFragmentShader = 0;
    private boolean myIsParallaxEnabled = false;
    /**
     * Starts true so that the first render fills the vertex and index buffers.
     */
    private boolean myIsInvalid = true;

    /**
     * The vertex shader passes texture coordinates and per-vertex light through unchanged. It
     * places the 2D position at z = 1 before applying the model-view matrix.
     */
    private static final String vsSource = TextUtils.join("\n", new String[]{
            "attribute vec2 aVertexPosition;" +
                    "attribute vec2 aTextureCoord;" +
                    "attribute vec4 aLight;" +
                    "uniform mat4 uMVMatrix;" +
                    "varying vec2 vTextureCoord;" +
                    "varying vec4 vLight;" +
                    "void main(void) {" +
                    "    gl_Position = uMVMatrix * vec4(aVertexPosition, 1.0, 1.0);" +
                    "    vTextureCoord = aTextureCoord;" +
                    "    vLight = aLight;" +
                    "}"
    });

    /**
     * This fragment shader is used when there is no depth texture. With PARALLAX defined, it
     * shifts the lookup by (depth - focus) * offset, subtracting on y. Texture alpha then blends
     * toward air color: a pixel with alpha 0.25 ends up with 75% air color in its rgb.
     */
    private static final String fsSource = TextUtils.join("\n", new String[]{
            "precision mediump float;",
            "uniform sampler2D uSampler;",
            "uniform sampler2D parallaxTexture;",
            "varying vec2 vTextureCoord;",
            "varying vec4 vLight;",
            "uniform vec2 offset;",
            "uniform float focus;",
            "uniform vec3 airColor;",
            "void main(void) {",
            "#if defined(PARALLAX)",
            "#ifdef GL_FRAGMENT_PRECISION_HIGH",
            "    precision highp float;",
            "#endif",
            "#endif",
            "vec2 disCords = vTextureCoord;",
            "#if defined(PARALLAX)",
            "    float depth = 1. - texture2D(parallaxTexture, vTextureCoord).r;",
            "    disCords.x += (depth - focus) * offset.x;",
            "    disCords.y -= (depth - focus) * offset.y;",
            "#endif",
            "    vec4 textureColor = texture2D(uSampler, disCords);",
            "    vec4 color = textureColor * vLight;",
            "    float kEdge = textureColor.w;",
            "    color.rgb = color.rgb * kEdge + airColor.rgb * (1. - kEdge);",
            "    gl_FragColor = color;",
            "}"
            });

    /**
     * This fragment shader maps depth-map red to meters and fogs the color by 1 - exp(-visibilityK
     * * meters), scaled by light alpha. Up to horizonStartDepth, the mapping is linear from near
     * to far. Beyond it, a hyperbola ends at horizonMeters at depth 1. If horizonStartDepth is 0,
     * the whole range is linear.
     */
    private static final String fsSourceWithDepth = TextUtils.join("\n", new String[]{
            "precision mediump float;",
            "uniform sampler2D texture;",
            "uniform sampler2D depthTexture;",
            "uniform sampler2D parallaxTexture;",
            "uniform vec3 airColor;",
            "varying vec2 vTextureCoord;",
            "varying vec4 vLight;",
            "uniform vec2 offset;",
            "uniform float focus;",
            "uniform float visibilityK;",
            "uniform float nearMeters;",
            "uniform float farMeters;",
            "uniform float horizonStartDepth;",
            "uniform float horizonMeters;",
            "uniform float horizonGraphShiftX;",
            "uniform float horizonK;",
            "void main(void) {",
            "#if defined(PARALLAX)",
            "#ifdef GL_FRAGMENT_PRECISION_HIGH",
            "    precision highp float;",
            "#endif",
            "#endif",
            "    vec2 disCords = vTextureCoord;",
            "precision mediump float;",
            "#if defined(PARALLAX)",
            "    float depth = 1. - texture2D(parallaxTexture, vTextureCoord).r;",
            "    disCords.x += (depth - focus) * offset.x;",
            "    disCords.y -= (depth - focus) * offset.y;",
            "#endif",
            "    float distanceDepth = texture2D(depthTexture, disCords).r;",
            "    float distanceMeters;",
            "    if (horizonStartDepth == 0.) {",
            "         distanceMeters = (nearMeters + distanceDepth * (farMeters - nearMeters)) * PRECISION_ADJUSTMENT_K;",
            "    }",
            "    else if (distanceDepth <= horizonStartDepth) {",
            "         distanceMeters = (nearMeters + distanceDepth / horizonStartDepth * (farMeters - nearMeters)) * PRECISION_ADJUSTMENT_K;",
            "    }",
            "    else {",
            "        distanceMeters = (farMeters + horizonK  / (",
            "           (1. - distanceDepth)",
            "          + horizonK  / (horizonMeters - farMeters + horizonGraphShiftX) ",
            "            )",
            "        - horizonGraphShiftX) * PRECISION_ADJUSTMENT_K;",
            "    }",
            "    float airAlpha = 0.;",
            "    airAlpha = (1. - exp( -visibilityK * distanceMeters)) * vLight.a;",
            "    vec4 result = texture2D(texture, disCords) * vLight; ",
            "    result.rgb = result.rgb * (1. - airAlpha) + airAlpha * airColor.rgb; ",
            "    gl_FragColor = result;",
            "}"
    });

    /**
     * This shader marches MAXSTEPS samples of the depth map along the parallax vector. dpos falls
     * from 0.9 to 0.1 with the default compression of 0.8: for 16 steps, dstep = 0.8/15. Where the
     * sampled depth is at least dpos, the corrected position is accumulated. The loop stops once
     * confidenceSum reaches CONFIDENCE_MAX, and their average is the lookup point. QUALITY 2 to 5
     * set the step counts, and any other value uses the fallback defines (8 steps, CONFIDENCE_MAX
     * 0.2). The fog math matches the depth shader, without the light-alpha factor.
     */
    private static final String fsSourceWithDepthHighQuality = TextUtils.join("\n", new String[]{
            "precision mediump float;",
            "uniform sampler2D texture;",
            "uniform sampler2D depthTexture;",
            "uniform sampler2D parallaxTexture;",
            "uniform vec3 airColor;",
            "varying vec2 vTextureCoord;",
            "varying vec4 vLight;",
            "uniform vec2 offset;",
            "uniform float focus;",
            "uniform float visibilityK;",
            "uniform float nearMeters;",
            "uniform float farMeters;",
            "uniform float horizonStartDepth;",
            "uniform float horizonMeters;",
            "uniform float horizonGraphShiftX;",
            "uniform float horizonK;",
            "const float enlarge = 1.00;",
            "",
            "#ifndef QUALITY",
            "",
            "  #define QUALITY 4",
            "#endif",
            "",
            "#if QUALITY == 2",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 4.0",
            "  #define UPSCALE 0.8",
            "//   #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 3",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 6.0",
            "  #define UPSCALE 1.0",
            "  #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 4",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "//     #define COLORAVG",
            "  #define MAXSTEPS 16.0",
            "  #define UPSCALE 1.5",
            "  #define ANTIALIAS 2",
            "  #define CONFIDENCE_MAX 2.5",
            "",
            "#elif QUALITY == 5",
            "",
            "  #define METHOD 1",
            "  #define CORRECT",
            "  #define COLORAVG",
            "  #define MAXSTEPS 40.0",
            "  #define UPSCALE 1.5",
            "//     #define ANTIALIAS 2",
            "  #define AA_TRIGGER 0.8",
            "  #define AA_POWER 1.0",
            "  #define AA_MAXITER 8.0",
            "  #define CONFIDENCE_MAX 4.5",
            "",
            "#endif",
            "",
            "",
            "#define BRANCHLOOP  ",
            "#define BRANCHSAMPLE ",
            "#define DEBUG 0",
            "//#define DEBUGBREAK 4",
            "",
            "#ifndef METHOD",
            "  #define METHOD 1",
            "#endif",
            "#ifndef MAXSTEPS",
            "  #define MAXSTEPS 8.0",
            "#endif",
            "#ifndef UPSCALE",
            "  #define UPSCALE 1.2",
            "#endif",
            "#ifndef PERSPECTIVE",
            "  #define PERSPECTIVE 0.0",
            "#endif",
            "#ifndef UPSCALE",
            "  #define UPSCALE 1.06",
            "#endif",
            "#ifndef CONFIDENCE_MAX",
            "  #define CONFIDENCE_MAX 0.2",
            "#endif",
            "#ifndef COMPRESSION",
            "  #define COMPRESSION 0.8",
            "#endif",
            "",
            "const float perspective = PERSPECTIVE;",
            "// float steps = clamp( ceil( max(abs(offset.x), abs(offset.y)) * maxSteps ), 1.0, maxSteps);",
            "",
            "const float compression = COMPRESSION;",
            "const float dmin = (1.0 - compression) / 2.0;",
            "const float dmax = (1.0 + compression) / 2.0;",
            "",
            "const float vectorCutoff = 0.0 + dmin - 0.0001;",
            "",
            "",
            "",
            "void main(void) {",
            "",
            "float steps = MAXSTEPS;",
            "#ifdef COLORAVG",
            "float maskPower = steps * 2.0;// 32.0;",
            "#else ",
            "float maskPower = steps * 1.0;// 32.0;",
            "#endif",
            "float correctPower = 1.0;//max(1.0, steps / 8.0);",
            "",
            "vec2 scale2 = vec2(1, -1) * vec2(UPSCALE);",
            "mat2 baseVector = mat2(vec2((0.5 - focus) * offset - offset/2.0) * scale2, ",
            "                       vec2((0.5 - focus) * offset + offset/2.0) * scale2);",
            "  vec2 pos = (vTextureCoord - vec2(0.5)) / vec2(enlarge) + vec2(0.5);",
            "  mat2 vector = baseVector;",
            "  // perspective shift",
            "  vector[1] += (vec2(2.0) * pos - vec2(1.0)) * vec2(perspective);",
            "  ", "  float dstep = compression / (steps - 1.0);",
            "  vec2 vstep = (vector[1] - vector[0]) / vec2((steps - 1.0)) ;",
            "  ",
            "  vec2 posSum = vec2(0.0);",
            "  #ifdef COLORAVG",
            "    vec4 colSum = vec4(0.0);",
            "  #endif",
            "",
            "  float confidenceSum = 0.0;",
            "  float minConfidence = dstep / 2.0;",
            "    ",
            "  #ifdef ANTIALIAS",
            "    #ifndef AA_TRIGGER",
            "      #define AA_TRIGGER 0.8", "    #endif",
            "    #if ANTIALIAS == 11 || ANTIALIAS == 12",
            "      #ifndef AA_POWER",
            "        #define AA_POWER 0.5", "      #endif",
            "      #ifndef AA_MAXITER",
            "        #define AA_MAXITER 16.0", "      #endif",
            "      float loopStep = 1.0;", "    #endif",
            "    ",
            "    #define LOOP_INDEX j",
            "    float j = 0.0;", "  #endif",
            "",
            "  #ifndef LOOP_INDEX",
            "    #define LOOP_INDEX i",
            "  #endif",
            "",
            "",
            "  for(float i = 0.0; i < MAXSTEPS; ++i) {",
            "    vec2 vpos = pos + vector[1] - LOOP_INDEX * vstep;",
            "    float dpos = 0.5 + compression / 2.0 - LOOP_INDEX * dstep;",
            "    #ifdef BRANCHLOOP",
            "    if (dpos >= vectorCutoff && confidenceSum < CONFIDENCE_MAX) {",
            "    #endif",
            "      float depth = 1.0 - texture2D(depthTexture, vpos).r;",
            "      depth = clamp(depth, dmin + 0.001, dmax); // add 0.001 for htc one+meth 1",
            "      float confidence;",
            "",
            "      #if METHOD == 1",
            "        confidence = step(dpos, depth);",
            "",
            "      #elif METHOD == 3", "        confidence = 1.0 - abs(dpos - depth);",
            "        if (confidence < 1.0 - minConfidence * 2.0) confidence = 0.0;",
            "", "      #elif METHOD == 5", "        confidence = 1.0 - abs(dpos - depth);",
            "        confidence = pow(confidence, maskPower);",
            "", "      #endif",
            "", "      #ifndef BRANCHLOOP", "       confidence *= step(vectorCutoff, dpos);",
            "       confidence *= step(confidenceSum, CONFIDENCE_MAX);", "      #endif", "",
            "      #ifdef ANTIALIAS", "        #if ANTIALIAS == 1 // go back halfstep, go forward fullstep - branched",
            "", "          if (confidence > AA_TRIGGER && i == j) {", "            j -= 0.5;",
            "          } else {", "            j += 1.0;", "          }",
            "          // confidence *= CONFIDENCE_MAX / 3.0;", "",
            "        #elif ANTIALIAS == 2 // go back halfstep, go forward fullstep - mult",
            "          j += 1.0 + step(AA_TRIGGER, confidence) ", "               * step(i, j) * -1.5; ",
            "          // confidence *= CONFIDENCE_MAX / 3.0;", "", "        #elif ANTIALIAS == 11",
            "          if (confidence >= AA_TRIGGER && i == j && steps - i > 1.0) {",
            "            loopStep = AA_POWER * 2.0 / min(AA_MAXITER, steps - i - 1.0);",
            "            j -= AA_POWER + loopStep;", "          }", "          confidence *= loopStep;",
            "          j += loopStep;", "        #elif ANTIALIAS == 12",
            "          float _if_aa = step(AA_TRIGGER, confidence)", "                       * step(i, j)",
            "                       * step(1.5, steps - i);",
            "          loopStep = _if_aa * (AA_POWER * 2.0 / min(AA_MAXITER, max(0.1, steps - i - 1.0)) - 1.0) + 1.0;",
            "          confidence *= loopStep;", "          j += _if_aa * -(AA_POWER + loopStep) + loopStep;",
            "        #endif", "      #endif", "", "", "      #ifdef BRANCHSAMPLE",
            "      if (confidence > 0.0) {", "      #endif", "",
            "        #ifdef CORRECT",
            "          #define CORRECTION_MATH +( ( vec2((depth - dpos) / (dstep * correctPower)) * vstep ))",
            "        #else", "          #define CORRECTION_MATH", "        #endif",
            "          ",

            "        #ifdef COLORAVG    ",
            "          colSum += texture2D(texture, vpos CORRECTION_MATH) * confidence;",
            "        #else", "          posSum += (vpos CORRECTION_MATH) * confidence;    ",
            "        #endif", "          confidenceSum += confidence;", "          ",
            "      #ifdef BRANCHSAMPLE", "      }", "      #endif", "",
            "        ", "      #if DEBUG > 2",
            "        gl_FragColor = vec4(vector[0] / 2.0 + 1.0, vector[1].xy / 2.0 + 1.0);",
            "      #elif DEBUG > 1", "        gl_FragColor = vec4(confidenceSum, depth, dpos, 0);", "      #elif DEBUG > 0",
            "        gl_FragColor = vec4(confidence, depth, dpos, 0);", "      #endif", "      #ifdef DEBUGBREAK ",
            "      if (i == float(DEBUGBREAK)) {", "          dstep = 1.0;", "      }     ", "      #endif", "",
            "    #ifdef BRANCHLOOP", "    }", "    #endif", "  };", "",
            "    vec2 disCords = posSum / confidenceSum;",
            "    float distanceDepth = texture2D(depthTexture, disCords).r;", "    float distanceMeters;",
            "    if (horizonStartDepth == 0.) {",
            "         distanceMeters = (nearMeters + distanceDepth * (farMeters - nearMeters)) * PRECISION_ADJUSTMENT_K;",
            "    }", "    else if (distanceDepth <= horizonStartDepth) {",
            "         distanceMeters = (nearMeters + distanceDepth / horizonStartDepth * (farMeters - nearMeters)) * PRECISION_ADJUSTMENT_K;",
            "    }", "    else {", "        distanceMeters = (farMeters + horizonK  / (",
            "           (1. - distanceDepth)",
            "          + horizonK  / (horizonMeters - farMeters + horizonGraphShiftX) ",
            "            )", "        - horizonGraphShiftX) * PRECISION_ADJUSTMENT_K;", "    }",
            "    float airAlpha = 0.;", "#define BRANCHLOOP  ", "#ifdef BRANCHLOOP",
            "    airAlpha = (1. - exp( -visibilityK * distanceMeters));", "#endif",
            "    vec4 result = texture2D(texture, disCords) * vLight; ",
            "    result.rgb = result.rgb * (1. - airAlpha) + airAlpha * airColor.rgb; ",
            "    gl_FragColor = result;", "}"
    });


    /**
     * Only stores references; no GL calls happen here. The depth and parallax textures may be
     * null, and each GL path checks for that.
     */
    public PhotoSprite(SignalSource renderer, YoStageModel stageModel, DepthInfo depthInfo, Texture texture, Texture depthTexture, Texture parallaxTexture) {
        myRenderer = renderer;
        myStageModel = stageModel;
        myDepthInfo = depthInfo;
        myTexture = texture;
        myDepthTexture = depthTexture;
        myParallaxTexture = parallaxTexture;
    }

    @Override
    public void doInit () {
        // Needs a current GL context, because it compiles the shaders and allocates the buffers
        // that doRender and validate rely on.
        createProgramAndUpload();
    }

    @Override
    protected void doDispose () {
        super.doDispose();
    }

    @Override
    protected void doStageAdded () {
        // Marks the sprite invalid before subscribing, so the first draw on a new stage picks up
        // the current air state.
        invalidate();

        myStageModel.onChange.add(onStageChange);

        super.doStageAdded();
    }

    @Override
    protected void doStageRemoved() {

        // Unsubscribes the same listener instance that doStageAdded registered, so later
        // stage-model changes no longer invalidate this sprite.
        myStageModel.onChange.remove(onStageChange);

        super.doStageRemoved();

    }

    @Override
    public boolean hitTest (float x, float y) {
        if (super.hitTest(x, y)) {
            return true;
        }

        // Falls back to the photo's pixel rectangle in local coordinates, with the edges excluded.
        // For example, on a 1000×600 texture, (0, 10) misses and (1, 10) hits.
        float width = myTexture.getWidth();
        float height = myTexture.getHeight();
        return x > 0 && x < width && y > 0 && y < height;
    }

    @Override
    public void doRender (float[] glMatrix) {
        // myVertexBuffer is null until doInit, so a draw before initialisation does nothing.
        if (!isVisible() || myVertexBuffer == null) {
            return;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        int textureUnit = (myIsParallaxEnabled)?2:1;
        if (!bindBaseTexture(myTexture, textureUnit)) {
            AppLog.logSevere("PhotoSprite, texture bind error");
            return;
        }

        if (myTexture.getGlTextureName() == -1) {
            AppLog.logSevere("glTextureName is -1");
            return;
        }

        // The depth map goes on unit 1 to match the depthTexture sampler value set below.
        if (myDepthTexture != null) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            if (!bindBaseTexture(myDepthTexture, 1)) {
                AppLog.logSevere("PhotoSprite, depth texture bind error");
                return;
            }
        }

        // The parallax map goes on unit 2 to match the parallaxTexture sampler value set below.
        if (myIsParallaxEnabled) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            if (!bindBaseTexture(myParallaxTexture,1)) {
                AppLog.logSevere("PhotoSprite, parallax texture bind error");
                return;
            }
        }

        // Leaves unit 0 active again after the extra bindings, so later texture calls act on the
        // photo's unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        if (myIsInvalid) {
            // Must run before drawing, since the vertex data and the air color and visibility
            // uniforms come from it.
            validate();
        }

        // Add program to OpenGL environment
        GLES20.glUseProgram(myProgram);

        if (myDepthTexture != null) {
            // Locations are looked up again each frame against the current program, so they stay
            // valid after the program is rebuilt.
            nearMetersUniform = GLES20.glGetUniformLocation(myProgram, "nearMeters");
            farMetersUniform = GLES20.glGetUniformLocation(myProgram, "farMeters");
            horizonStartDepthUniform = GLES20.glGetUniformLocation(myProgram, "horizonStartDepth");
            horizonMetersUniform = GLES20.glGetUniformLocation(myProgram, "horizonMeters");
            horizonKUniform = GLES20.glGetUniformLocation(myProgram, "horizonK");
            horizonGraphShiftXUniform = GLES20.glGetUniformLocation(myProgram, "horizonGraphShiftX");


            // Near and far are sent in thousands of meters. The shader multiplies by
            // PRECISION_ADJUSTMENT_K to return to meters.
            GLES20.glUniform1f(nearMetersUniform, myDepthInfo.getNearMeters() / PRECISION_ADJUSTMENT_K);
            GLES20.glUniform1f(farMetersUniform, myDepthInfo.getFarMeters() / PRECISION_ADJUSTMENT_K);

            // d0 is the depth span the horizon curve covers, from horizonStartDepth to 1.
            float d0 = 1 - myDepthInfo.getHorizonStartDepth();
            GLES20.glUniform1f(horizonStartDepthUniform, myDepthInfo.getHorizonStartDepth());
            float hz = myDepthInfo.getHorizonMeters();
            float hx = myDepthInfo.getHorizonGraphShiftX();
            GLES20.glUniform1f(horizonMetersUniform, hz / PRECISION_ADJUSTMENT_K);
            // This K makes the shader's curve meet far at horizonStartDepth and horizonMeters at
            // depth 1. Example: far 1000, horizon 11000, shift 1000, start 0.8 gives d0 = 0.2 and
            // K = 220. Depth 0.8 then maps to 1000 m, depth 0.9 to about 1833 m, and depth 1 to
            // 11000 m.
            float horizonK  = d0 / (1f / hx - 1f / (hz - myDepthInfo.getFarMeters() + hx));
            GLES20.glUniform1f(horizonKUniform, horizonK / PRECISION_ADJUSTMENT_K);
            GLES20.glUniform1f(horizonGraphShiftXUniform, hx / PRECISION_ADJUSTMENT_K);
            // visibilityK is left unscaled because it multiplies a distance that the shader has
            // already scaled back to meters.
            GLES20.glUniform1f(myVisibilityKUniform, myVisibilityK);
        }
        GLES20.glUniform1i(myTextureUniform, 0);
        if (myDepthTexture != null) {
            GLES20.glUniform1i(myDepthTextureUniform, 1);
        }

        if (myIsParallaxEnabled) {
            GLES20.glUniform1i(myParallaxTextureUniform, 2);
            // The offset is converted from pixels to texture-coordinate units. For example, 10 px
            // on a 1000 px wide photo becomes 0.01, and at depth 1 with focus 0.5 this shifts
            // lookups by 0.005.
            GLES20.glUniform2f(myParallaxOffsetUniform,
                    myParallaxOffset.getX() / myTexture.getWidth(),
                    myParallaxOffset.getY() / myTexture.getHeight());
            GLES20.glUniform1f(myParallaxFocusUniform, myParallaxFocus);
        }

        GLES20.glUniform3f(myAirColorUniform, myAirColor[0], myAirColor[1], myAirColor[2]);

        GLES20.glUniformMatrix4fv(myMatrixUniform, 1, false, glMatrix, 0);

        // Standard alpha-over blending. Vertex alpha carries the composite alpha times world
        // alpha, so fading the sprite fades the photo.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(myVertexPositionAttribute);
        GLES20.glEnableVertexAttribArray(myTexCoordAttribute);
        GLES20.glEnableVertexAttribArray(myLightAttribute);

        // All three attributes read the same interleaved buffer with a 32-byte stride. Their start
        // positions, counted in floats, are 0 for position, 2 for texture coordinates and 4 for
        // light.
        GLES20.glVertexAttribPointer(myVertexPositionAttribute, 2, GLES20.GL_FLOAT, false, 32,
                myVertexBuffer.position(0));
        GLES20.glVertexAttribPointer(myTexCoordAttribute, 2, GLES20.GL_FLOAT, false, 32,
                myVertexBuffer.position(2));
        GLES20.glVertexAttribPointer(myLightAttribute, 4, GLES20.GL_FLOAT, false, 32,
                myVertexBuffer.position(4));


        // validate's put leaves the position at the end, and GL reads from the current position,
        // so it must be rewound to 0 first.
        myIndexBuffer.position(0);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, myIndexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT,
        myIndexBuffer);


        GLES20.glDisableVertexAttribArray(myVertexPositionAttribute);
        GLES20.glDisableVertexAttribArray(myTexCoordAttribute);
        GLES20.glDisableVertexAttribArray(myLightAttribute);
    }

    @Override
    public void updateColorTransform() {
        // The composite color is baked into the vertex light, so it only reaches the screen after
        // validate runs again.
        invalidate();

        if (parent != null) {
            setCompositeColorTransform(parent.getCompositeColorTransform());
        }
    }

    /**
     * Clears the flag first, so an early return still counts as validated until something
     * invalidates again.
     */
    private void validate() {
        myIsInvalid = false;

        if (myIndexBuffer == null) {
            return;
        }

        float rgb[];
        float worldAlpha = getWorldAlpha();

        int j = 0;
        // Corners go in order: 0 at top-left, 1 at top-right, 2 at bottom-right, 3 at bottom-left.
        // Corners 0 and 3 take the left x, and corners 0 and 1 take the top y.
        for (int i = 0; i < 4; i++) {
            float vX;
            float vY;
            float tX;
            float tY;
            if (i == 0 || i == 3) {
                // Geometry and texture coordinates grow together, so the photo keeps one pixel per
                // unit. For example, width 1000 with radius x 20 spans x from -20 to 1040 and u
                // from -0.02 to 1.04.
                vX = -myParallaxRadius.getX();
                tX = -myParallaxRadius.getX() / myTexture.getWidth();
            }
            else {
                vX = myTexture.getWidth() + 2 * myParallaxRadius.getX();
                tX = 1 + 2 * myParallaxRadius.getX() / myTexture.getWidth();
            }

            if (i == 0 || i == 1) {
                vY = -myParallaxRadius.getY();
                tY = -myParallaxRadius.getY() / myTexture.getHeight();
            }
            else {
                vY = myTexture.getHeight() + 2 * myParallaxRadius.getY();
                tY = 1 + 2 * myParallaxRadius.getY() / myTexture.getHeight();
            }

            myVertices[j + 0] = vX;
            myVertices[j + 1] = vY;
            myVertices[j + 2] = tX;
            myVertices[j + 3] = tY;

            // When no transform is returned, the light slots keep their earlier values, which
            // start at zero.
            rgb = getCompositeColorTransform();
            if (rgb != null) {
                myVertices[j + 4] = rgb[0];
                myVertices[j + 5] = rgb[1];
                myVertices[j + 6] = rgb[2];
                // World alpha is folded into the vertex alpha, which is why invalidateWorldAlpha
                // also marks the sprite invalid.
                myVertices[j + 7] = rgb[3] * worldAlpha;
            }

            j += VERTEX_SIZE;
        }

        myIndices[0] = 0;
        myIndices[1] = 1;
        myIndices[2] = 2;
        myIndices[3] = 0;
        myIndices[4] = 2;
        myIndices[5] = 3;

        // The index data never changes, but it is rewritten each time because the buffers are
        // reallocated whenever the program is rebuilt.
        myIndexBuffer.position(0);
        myIndexBuffer.put(myIndices);
        myVertexBuffer.position(0);
        myVertexBuffer.put(myVertices);

        // Clamped from below, so the fog density never drops under the clean-air constant even
        // when mist is lower.
        myVisibilityK = Math.max(AirModel.CLEAN_AIR_K, myStageModel.air.getMistK());


        // Copies the stage model's air color into the three-float rgb array that doRender uploads
        // each frame.
        ColorTransform.instance.setRgb(myAirColor, myStageModel.air.airColor);
    }

    private void createProgramAndUpload () {
        // Marks the sprite invalid so the buffers allocated below are filled on the next render.
        invalidate();

        // Detaches the previous fragment shader and deletes the previous program before building a
        // new one, since this runs again whenever parallax settings change.
        if (myProgram != 0) {
            if (myFragmentShader != 0) {
                GLES20.glDetachShader(myProgram, myFragmentShader);
            }
            GLES20.glDeleteProgram(myProgram);
        }

        myProgram = GLES20.glCreateProgram();

        int vertexShader = ShaderUtil.compileShader(vsSource, GLES20.GL_VERTEX_SHADER);

        GLES20.glAttachShader(myProgram, vertexShader);

        // The fragment shader variant depends on the depth texture, the parallax flag and the
        // quality. The same vertex shader is compiled fresh each time.
        myFragmentShader = buildFragmentShader();
        GLES20.glAttachShader(myProgram, myFragmentShader);

        GLES20.glLinkProgram(myProgram);

        // Locations are read after linking, because they only exist in a linked program.
        myMatrixUniform = GLES20.glGetUniformLocation(myProgram, "uMVMatrix");
        if (BuildFlags.debugMode) {
            AppLog.checkGlError("PhotoSprite, myMatrixUniform");
        }

        myVertexPositionAttribute = GLES20.glGetAttribLocation(myProgram, "aVertexPosition");
        myTexCoordAttribute = GLES20.glGetAttribLocation(myProgram, "aTextureCoord");
        myLightAttribute = GLES20.glGetAttribLocation(myProgram, "aLight");

        myParallaxOffsetUniform = GLES20.glGetUniformLocation(myProgram, "offset");
        myParallaxFocusUniform = GLES20.glGetUniformLocation(myProgram, "focus");

        myTextureUniform = GLES20.glGetUniformLocation(myProgram, "texture");
        myAirColorUniform = GLES20.glGetUniformLocation(myProgram, "airColor");
        // The depth-only uniforms exist only in the depth shaders, so they are looked up only when
        // a depth texture is present.
        if (myDepthTexture != null) {
            nearMetersUniform = GLES20.glGetUniformLocation(myProgram, "nearMeters");
            farMetersUniform = GLES20.glGetUniformLocation(myProgram, "farMeters");
            horizonStartDepthUniform = GLES20.glGetUniformLocation(myProgram, "horizonStartDepth");
            horizonMetersUniform = GLES20.glGetUniformLocation(myProgram, "horizonMeters");
            horizonKUniform = GLES20.glGetUniformLocation(myProgram, "horizonK");
            horizonGraphShiftXUniform = GLES20.glGetUniformLocation(myProgram, "horizonGraphShiftX");
            myVisibilityKUniform = GLES20.glGetUniformLocation(myProgram, "visibilityK");

            myDepthTextureUniform = GLES20.glGetUniformLocation(myProgram, "depthTexture");
        }

        if (myIsParallaxEnabled) {
            myParallaxTextureUniform = GLES20.glGetUniformLocation(myProgram, "parallaxTexture");
        }

        // Direct buffers in native byte order, sized 2 bytes per short and 4 bytes per float, as
        // GL reads client arrays.
        ByteOrder nativeOrder = ByteOrder.nativeOrder();
        myIndexBuffer =
                ByteBuffer.allocateDirect(myIndices.length * 2).order(nativeOrder)
                        .asShortBuffer();
        myVertexBuffer =
                ByteBuffer.allocateDirect(myVertices.length * 4).order(nativeOrder)
                        .asFloatBuffer();


    }

    private int buildFragmentShader() {
        // Choice of shader: with no depth texture, the plain shader is used, with PARALLAX added
        // when parallax is on. With a depth texture and no parallax, the depth shader is used.
        // With both, quality -1 or 1 uses the depth shader with PARALLAX, and any other quality
        // uses the high-quality shader with that QUALITY.
        String fs = fsSource;
        if (myDepthTexture != null) {
            // Only the depth shaders use PRECISION_ADJUSTMENT_K, so the define is prepended only
            // on the depth branch.
            fs = "#define PRECISION_ADJUSTMENT_K 1000.0\n" + (myIsParallaxEnabled ?
                    ((myParallaxQuality == -1 || myParallaxQuality == 1) ? "#define PARALLAX\n" + fsSourceWithDepth :
                            "#define QUALITY " + myParallaxQuality + "\n" + fsSourceWithDepthHighQuality) : fsSourceWithDepth);
        }
        else if (myIsParallaxEnabled) {
            fs = "#define PARALLAX\n" + fsSource;
        }

        return ShaderUtil.compileShader(fs, GLES20.GL_FRAGMENT_SHADER);
    }

    @Override
    public void invalidateWorldAlpha() {
        super.invalidateWorldAlpha();

        // World alpha is baked into vertex alpha by validate, so a change here requires new vertex
        // data.
        myIsInvalid = true;
    }

    private void invalidate() {
        myIsInvalid = true;
    }


    /**
     * No invalidate is needed here, because doRender reads the offset and uploads it as a uniform
     * every frame.
     */
    public void setParallaxOffset (float x, float y) {
        if (myParallaxOffset.getX() != x || myParallaxOffset.getY() != y) {
            myParallaxOffset.setX(x);
            myParallaxOffset.setY(y);
        }
    }

    public void setParallaxRadius(float x, float y) {
        if (myParallaxRadius.getX() != x || myParallaxRadius.getY() != y) {
            myParallaxRadius.setX(x);
            myParallaxRadius.setY(y);

            // Parallax turns on only when a parallax texture exists and the radius is non-zero.
            // For example, radius (0, 0) turns it off.
            boolean isParallaxEnabled = (myParallaxTexture != null) && (x != 0 || y != 0);
            if (myIsParallaxEnabled != isParallaxEnabled) {
                myIsParallaxEnabled = isParallaxEnabled;
                // The program is rebuilt here only if it already exists. Otherwise doInit will
                // compile with the new flag.
                if (myProgram != 0) {
                    createProgramAndUpload();
                }
            }

            // The quad's size and texture coordinates depend on the radius, so the vertices must
            // be rebuilt.
            invalidate();
        }
    }

    public void setParallaxFocus(float focus) {
        // A NaN focus would compare unequal on every call and would feed NaN into the shift for
        // every pixel, so it is rejected up front.
        if (Float.isNaN(focus)) {
            throw new IllegalArgumentException("focus must not be NaN");
        }

        if (myParallaxFocus != focus) {
            myParallaxFocus = focus;
            invalidate();
        }
    }

    public float getParallaxFocus() {
        return myParallaxFocus;
    }

    public void setParallaxQuality(int q) {
        // Quality 0 is treated like the default -1, which selects the simple parallax shader.
        if (q == 0) {
            q = -1;
        }

        if (myParallaxQuality != q) {
            myParallaxQuality = q;
            // Recompiles right away with the new quality define. This makes GL calls, so it needs
            // a current context.
            createProgramAndUpload();
        }
    }
}
