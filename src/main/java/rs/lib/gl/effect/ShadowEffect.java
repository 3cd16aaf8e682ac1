/*
 * Draws a ring-shaped shadow arc as a triangle mesh, using its own shader. buildGeometry turns
 * width, height and the angle range into a ring sector between radius width-height/2 and
 * width+height/2. Each vertex carries a texture coordinate running from the inner to the outer
 * edge and a fade factor near both ends; the setters rebuild the mesh when a value changes. doInit
 * compiles the program and looks up its locations. doRender draws the mesh twice, first
 * multiplying the framebuffer and then adding to it.
 */
package rs.lib.gl.effect;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import rs.lib.texture.ShaderUtil;
import rs.lib.texture.Texture;
import rs.lib.texture.TextureSprite;

public class ShadowEffect extends TextureSprite {
    private final Texture texture;

    private float width = 300;
    private float height = 150;
    private float angleStart = (float) -Math.PI; // rad
    private float angleEnd = 0; // rad
    /**
     * Angular distance over which each end of the arc fades in; 0 turns the fade off.
     */
    private float angleFade = 0.17453294f; // rad

    private float[] vertices;
    private FloatBuffer vertexBuffer;
    private int program;
    private int mvMatrixLocation;
    private int positionLocation;
    private final int componentCount = 4; // x, y, texture coordinate, fade
    private int colorLocation;

    public ShadowEffect(Texture texture) {
        super();
        this.texture = texture;
    }

    @Override
    public void doInit() {
        // The program must be linked before its uniform and attribute locations are queried below;
        // building the mesh itself needs no GL calls.
        createProgram();

        buildGeometry();

        mvMatrixLocation = GLES20.glGetUniformLocation(program, "uMVMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aVertexPosition");
        colorLocation = GLES20.glGetUniformLocation(program, "uColor");
    }


    @Override
    public void doRender(float[] mvpMatrix) {
        // Nothing is drawn until the texture binds, or while no geometry has been built.
        if(!bindBaseTexture(texture, 2)) {
            return;
        }

        if (vertexBuffer == null) return;

        // set active shader
        GLES20.glUseProgram(program);

        // set transform matrix
        GLES20.glUniformMatrix4fv(mvMatrixLocation, 1, false, mvpMatrix, 0);

        GLES20.glEnable(GLES20.GL_BLEND);

        // map attributes
        GLES20.glEnableVertexAttribArray(positionLocation);
        // Each vertex is one vec4: xy is the position, and zw carries the texture coordinate and
        // the fade, read as aVertexPosition.zw in the shader.
        GLES20.glVertexAttribPointer(positionLocation, componentCount, GLES20.GL_FLOAT, false, componentCount*4, vertexBuffer.position(0));

        requestColorTransform();
        float color = myAlpha;
        // First pass: the shader outputs tex.rgb*Opacity + white*(1-Opacity), and DST_COLOR, ZERO
        // blending multiplies the framebuffer by that value. Fully transparent areas therefore
        // leave the scene unchanged, and opaque ones tint it by the texture colour.
        GLES20.glUniform4f(colorLocation, 1f, 1f, 1f, color*0.4f);
        GLES20.glBlendFunc(GLES20.GL_DST_COLOR, GLES20.GL_ZERO);
        // The vertex count is the number of floats divided by four components per vertex.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.capacity()/componentCount);

        // Second pass: with black as uColor the output is just tex.rgb*Opacity, added on top with
        // ONE, ONE blending at 0.5 of the alpha.
        GLES20.glUniform4f(colorLocation, 0f, 0f, 0f, color*0.5f);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexBuffer.capacity()/componentCount);

        GLES20.glDisableVertexAttribArray(positionLocation);

    }

    private void createProgram() {
        // The vertex shader forwards zw as vTex and shifts x by a fixed offset before applying the
        // matrix.
        String vertexShader = "attribute vec4 aVertexPosition;" +
                "varying vec2 vTex;" +
                "uniform mat4 uMVMatrix;" +
                "void main(void) {" +
                "    vTex = aVertexPosition.zw;" +
                "    gl_Position = uMVMatrix * vec4(aVertexPosition.xy-vec2(0.3,0), 1, 1);" +
                "}";
        int vertexShaderObj = ShaderUtil.compileShader(vertexShader, GLES20.GL_VERTEX_SHADER);

        // The texture is sampled only along its first row, so its horizontal axis maps across the
        // band from the inner radius (0) to the outer radius (1). Opacity is the product of the
        // fade, the texel alpha and uColor.a.
        String fragmentShader = "precision mediump float;" +
                "varying vec2 vTex;" +
                "uniform sampler2D uTexture;" +
                "uniform vec4 uColor;" +
                "void main(void) {" +
                    "vec4 Color = texture2D(uTexture, vec2( vTex.x, 0 ));" +
                    "float Opacity = vTex.y * Color.a * uColor.a;" +
                    "gl_FragColor = vec4( Color.rgb * Opacity + uColor.rgb * (1.0-Opacity), 1.0 );" +
                "}";

        int fragmentShaderObj = ShaderUtil.compileShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);

        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShaderObj);
        GLES20.glAttachShader(program, fragmentShaderObj);
        GLES20.glLinkProgram(program);
    }

    private void buildGeometry() {

        // angular size of one segment, 5 degrees
        float side = 0.08726647f;
        // The default width 300 and height 150 give radii 225 and 375.
        float minRadius = width-height*0.5f;
        float maxRadius = width+height*0.5f;
        float l = (angleEnd-angleStart)/side;
        // Rounds the segment count up so a partial last segment covers the remainder; a span of π
        // at 5° gives about 36 segments. The Math.min below clips the last segment at angleEnd.
        int count = (int)l+((int)l==l?0:1);
        // Six vertices (two triangles) per segment, four floats each.
        vertices = new float[count*3*2*componentCount];
        int n = 0;
        float startAngle = angleStart;
        for (int i = 0; i < count; i++) {
            float endAngle = Math.min(startAngle+side, angleEnd);
            float cosStart = (float)Math.cos(startAngle);
            float sinStart = (float)Math.sin(startAngle);
            float cosEnd = (float)Math.cos(endAngle);
            float sinEnd = (float)Math.sin(endAngle);

            float aFadeStart;
            if(angleFade!=0) {
                // The fade is 0 at either end of the arc and rises linearly to 1 at angleFade
                // inside it. The default angleFade is two segments wide, so a vertex one segment
                // (5°) from angleStart gets 0.5.
                aFadeStart = Math.min(startAngle-angleStart<=angleFade?(startAngle-angleStart)/angleFade:1, angleEnd-startAngle<=angleFade?(angleEnd-startAngle)/angleFade:1);
            }
            else {
                aFadeStart=1;
            }
            float aFadeEnd;
            if(angleFade!=0) {
                aFadeEnd = Math.min(endAngle-angleStart<=angleFade?(endAngle-angleStart)/angleFade:1, angleEnd-endAngle<=angleFade?(angleEnd-endAngle)/angleFade:1);
            }
            else {
                aFadeEnd=1;
            }

            // The two triangles are (inner start, outer start, outer end) and (inner start, outer
            // end, inner end); inner vertices get texture coordinate 0 and outer ones get 1.
            vertices[n++] = cosStart*minRadius;
            vertices[n++] = sinStart*minRadius;
            vertices[n++] = 0;
            vertices[n++] = aFadeStart;

            vertices[n++] = cosStart*maxRadius;
            vertices[n++] = sinStart*maxRadius;
            vertices[n++] = 1;
            vertices[n++] = aFadeStart;

            vertices[n++] = cosEnd*maxRadius;
            vertices[n++] = sinEnd*maxRadius;
            vertices[n++] = 1;
            vertices[n++] = aFadeEnd;

            vertices[n++] = cosStart*minRadius;
            vertices[n++] = sinStart*minRadius;
            vertices[n++] = 0;
            vertices[n++] = aFadeStart;

            vertices[n++] = cosEnd*maxRadius;
            vertices[n++] = sinEnd*maxRadius;
            vertices[n++] = 1;
            vertices[n++] = aFadeEnd;

            vertices[n++] = cosEnd*minRadius;
            vertices[n++] = sinEnd*minRadius;
            vertices[n++] = 0;
            vertices[n++] = aFadeEnd;

            startAngle+=side;
        }


        // A direct, native-order buffer for glVertexAttribPointer, at 4 bytes per float.
        ByteOrder order = ByteOrder.nativeOrder();
        vertexBuffer = ByteBuffer.allocateDirect(n*4).order(order).asFloatBuffer();
        vertexBuffer.put(vertices);
        vertexBuffer.position(0);
    }

    /**
     * Changing the size or angles rebuilds the whole mesh; equal values are ignored.
     */
    public void setShadowWidth(float value) {
        if(width==value) return;
        width = value;
        buildGeometry();
    }

    public void setShadowHeight(float value) {
        if(height==value) return;
        height = value;
        buildGeometry();
    }

    public void setAngles(float startAngle, float endAngle) {
        if(angleStart==startAngle && angleEnd==endAngle) return;
        angleStart = startAngle;
        angleEnd = endAngle;
        buildGeometry();
    }
}
