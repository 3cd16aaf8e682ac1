/*
 * Display object that draws a texture region as a four-vertex quad. It keeps per-vertex positions
 * plus colour multipliers ("lights") and offsets ("covers"), four floats per vertex. Size setters
 * write vertex positions, while width and height are read from the region's frame times the
 * current scale. Colour comes from either one packed RGB per vertex or from the composite colour
 * transform, which updateColorTransform derives from the parent's composite and the sprite's own
 * transform and copies into all four vertices. Blend mode and filtering are stored here, and
 * filtering can defer to the base texture.
 */
package rs.lib.texture;

import java.util.ArrayList;

import rs.lib.core.color.ColorTransform;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;

public class TextureSprite2 extends DisplayObjectContainer {
    private TextureRegion texture;

    public final TextureRegion getTexture() {
        return this.texture;
    }

    public final void setTexture(TextureRegion textureRegion) {
        this.texture = textureRegion;
    }

    public float getWidth() {
        // Reads the frame, not the vertex array, so setWidth never feeds back into it. Example:
        // frame width 100 and scaleX -0.5 give 50. A null frame, while the texture size is
        // unknown, gives 0.
        Rectangle rectangle = this.texture.getFrame();
        return rectangle != null ? Math.abs(rectangle.getWidth() * getScaleX()) : 0;
    }

    public void setWidth(float width) {
        float aspectScale = 1.0f;
        // With keepAspectRatio, height scales by the same factor. Example: at 100x50,
        // setWidth(200) gives aspectScale 2 and height 100. Without it, or when either width is 0,
        // the height stays at getHeight().
        if (this.keepAspectRatio && (width != 0.0f) && (getWidth() != 0.0f)) {
            aspectScale = width / getWidth();
        }
        float height = aspectScale * getHeight();
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0.0f, height);
    }

    public float getHeight() {
        // Same as getWidth: frame height times |scaleY|, or 0 when there is no frame.
        Rectangle rectangle = this.texture.getFrame();
        return rectangle != null ? Math.abs(rectangle.getHeight() * getScaleY()) : 0;
    }

    public void setHeight(float height) {
        // Width is kept at its current frame-based value, whatever keepAspectRatio is set to.
        float width = getWidth();
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0.0f, height);
    }

    /**
     * Per-vertex colour multipliers, four floats for each of the four vertices (16 in all). They
     * start at 1.0, which leaves colours unchanged.
     */
    private float[] myLights;
    /**
     * Per-vertex colour offsets, laid out like myLights. They start at 0.0.
     */
    private float[] myCovers;
    private int blendMode;
    private int filtering;
    private boolean keepAspectRatio;
    /**
     * Eight floats, an x,y pair for each of the four vertices. It stays null until a position is
     * first set.
     */
    private float[] myVertices;

    public final float[] getMyLights() {
        return this.myLights;
    }

    public final void setMyLights(float[] lights) {
        this.myLights = lights;
    }

    public final float[] getMyCovers() {
        return this.myCovers;
    }

    public final void setMyCovers(float[] covers) {
        this.myCovers = covers;
    }

    public final int getBlendMode() {
        return this.blendMode;
    }

    public final void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    /**
     * FILTER_DEFAULT means "ask the base texture"; the other values are used as given.
     */
    public static final int FILTER_DEFAULT = -1;
    public static final int FILTER_NEAREST = 0;
    public static final int FILTER_BILINEAR = 1;
    public static final int FILTER_TRILINEAR = 2;

    public final void setFiltering(int filtering) {
        this.filtering = filtering;
    }

    public final int getFiltering() {
        int result = FILTER_NEAREST;
        // Resolution: the sprite's own value wins. Otherwise the base texture's value is used if
        // it is not default, and otherwise FILTER_NEAREST. Example: sprite -1 and texture 1
        // resolve to bilinear; both -1 resolve to nearest, as does having no region.
        if(this.filtering == FILTER_DEFAULT) {
            if(this.texture != null) {
                Texture texture = this.texture.getBaseTexture();
                if(texture.getFiltering() != FILTER_DEFAULT) {
                    result = texture.getFiltering();
                }
            }
        } else {
            result = this.filtering;
        }
        return result;
    }

    public final boolean getKeepAspectRatio() {
        return this.keepAspectRatio;
    }


    public final void setKeepAspectRatio(boolean keepAspectRatio) {
        this.keepAspectRatio = keepAspectRatio;
    }

    public final float[] getMyVertices() {
        return this.myVertices;
    }

    public final void setMyVertices(float[] vertices) {
        this.myVertices = vertices;
    }

    /**
     * transform holds 8 values: the first 4 go to the vertex's light multipliers, the last 4 to its
     * cover offsets. The vertex uses indices vertex*4 to vertex*4+3, so vertex is 0 to 3.
     */
    public final void setVertexColorTransform(int vertex, float[] transform) {
        int offset = vertex * 4;
        this.myLights[offset + 0] = transform[0];
        this.myLights[offset + 1] = transform[1];
        this.myLights[offset + 2] = transform[2];
        this.myLights[offset + 3] = transform[3];
        this.myCovers[offset + 0] = transform[4];
        this.myCovers[offset + 1] = transform[5];
        this.myCovers[offset + 2] = transform[6];
        this.myCovers[offset + 3] = transform[7];
    }

    /**
     * The vertex array is created lazily, 8 floats for 4 vertices; vertex must be 0 to 3.
     */
    public final void setVertexPosition(int vertex, float x, float y) {
        if (this.myVertices == null) {
            this.myVertices = new float[8];
        }
        this.myVertices[(vertex * 2) + 0] = x;
        this.myVertices[(vertex * 2) + 1] = y;
    }

    public final void setSize(float width, float height) {
        // Vertex order is the origin, then (width,0), then (width,height), then (0,height).
        setVertexPosition(0, 0.0f, 0.0f);
        setVertexPosition(1, width, 0.0f);
        setVertexPosition(2, width, height);
        setVertexPosition(3, 0.0f, height);
    }

    @Override
    public boolean wantHitTest() {
        return true;
    }

    @Override
    public boolean hitTest(float x, float y) {
        boolean hit = true;
        // A hit on any child counts first; only then is the sprite's own rectangle tested.
        if (super.hitTest(x, y)) {
            return true;
        }
        float width = getWidth();
        float height = getHeight();
        // The frame's unscaled size takes precedence, so the test is in local, unscaled
        // coordinates. The scaled getWidth and getHeight are only a fallback when there is no
        // frame.
        TextureRegion textureRegion = this.texture;
        if (!(textureRegion == null)) {
            Rectangle rectangle = textureRegion.getFrame();
            if (!(rectangle == null)) {
                width = rectangle.getWidth();
                height = rectangle.getHeight();
            }
        }
        // Bounds are exclusive, so a point exactly on an edge, such as x == 0 or x == width, is a
        // miss.
        if (!((x > 0.0f) && (x < width + 0.0f) && (y > 0.0f) && (y < height + 0.0f))) {
            hit = false;
        }
        return hit;
    }

    public TextureSprite2(TextureRegion textureRegion) {
        this(textureRegion, false);
    }

    public TextureSprite2(TextureRegion textureRegion, boolean ignoreHackScale) {
        this.myLights = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f};
        this.myCovers = new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f};
        this.filtering = FILTER_DEFAULT;
        this.texture = textureRegion;
        // Only a ColorRect may be built without a region; any other subclass throws here.
        if (!(this instanceof ColorRect) && this.texture == null) {
            throw new RuntimeException("texture is null, name=" + this.name + ", parent=" + (this.parent != null ? this.parent + "/" + this.parent.name : this.parent));
        }
        this.blendMode = BLEND_NORMAL;
        this.myRenderable = true;
        // Unless ignoreHackScale is true, the base texture's hack scale is used as the initial sprite scale.
        if (this.texture != null && !ignoreHackScale) {
            Texture baseTexture = this.texture.getBaseTexture();
            float hackScale = baseTexture.getHackScale();
            setScaleX(hackScale);
            setScaleY(hackScale);
        }
    }

    public void setVertexColor(int vertex, int color) {
        int offset = vertex * 4;
        // Packed 0xRRGGBB is split into 0..1 multipliers. Example: 0xFF8040 gives 1.0, about 0.502
        // and about 0.251. The top byte is ignored, alpha is forced to 1.0, and offsets are
        // zeroed.
        this.myLights[offset + 0] = ((color >>> 16) & 255) / 255.0f;
        this.myLights[offset + 1] = ((color >> 8) & 255) / 255.0f;
        this.myLights[offset + 2] = (color & 255) / 255.0f;
        this.myLights[offset + 3] = 1.0f;
        this.myCovers[offset + 0] = 0.0f;
        this.myCovers[offset + 1] = 0.0f;
        this.myCovers[offset + 2] = 0.0f;
        this.myCovers[offset + 3] = 0.0f;
    }

    @Override
    public void updateColorTransform() {
        float[] transform;
        // Three cases follow. With no parent composite, the own transform is used and the
        // composite is cleared. With no own transform, the parent's composite is used and the
        // composite is cleared. With both, they are concatenated into a composite array that is
        // created as identity if absent.
        if (this.parent != null) {
            transform = this.parent.getCompositeColorTransform();
        } else {
            transform = null;
        }
        if (transform == null) {
            transform = this.myColorTransform;
            setCompositeColorTransform(null);
        } else if (this.myColorTransform == null) {
            setCompositeColorTransform(null);
        } else {
            if (getCompositeColorTransform() == null) {
                setCompositeColorTransform(ColorTransform.instance.identity());
            }
            transform = ColorTransform.concat(this.myColorTransform, transform, getCompositeColorTransform());
        }
        this.myColorTransformInvalid = false;
        // With neither transform present, the vertex lights and covers keep their previous values.
        if (transform != null) {
            setVertexColorTransform(0, transform);
            setVertexColorTransform(1, transform);
            setVertexColorTransform(2, transform);
            setVertexColorTransform(3, transform);
        }
    }

    @Override
    protected void doAdded() {
        if (!(this.texture == null)) {
            Texture baseTexture = this.texture.getBaseTexture();
            // The base texture must be registered with its manager before the sprite joins the
            // display list. Otherwise it throws with every registered texture's path and hash
            // listed, and super.doAdded is never reached.
            if (!baseTexture.getTextureManager().isRegistered(baseTexture)) {
                String textureList = "";
                ArrayList<Texture> textures = baseTexture.getTextureManager().getTextures();
                int size = textures.size();
                for (int i = 0; i < size; i++) {
                    Texture texture = textures.get(i);
                    textureList = textureList + "texture, path=" + texture.getPath() + ", hash=" + texture.hashCode() + "\n";
                }
                throw new RuntimeException(("texture is not registered, texture.path=" + baseTexture.getPath() + ", disposed=" + baseTexture.isDisposed() + ", baseTexture=" + baseTexture.hashCode()) + "\n" + "textures...\n" + textureList);
            }
        }
        super.doAdded();
    }

    public final float[] debugGetLights() {
        return this.myLights;
    }

    public final float[] debugGetCovers() {
        return this.myCovers;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    public static final int BLEND_NORMAL = 0;
    public static final int BLEND_SCREEN = 1;
    public static final Companion Companion = new Companion();
}
