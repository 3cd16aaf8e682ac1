package rs.lib.texture;

import android.opengl.Matrix;

import rs.lib.display.DisplayObject;
import rs.lib.display.MathUtils;

public abstract class TextureSprite extends DisplayObject {
    private SceneRenderer myRenderer = null;
    private final float[] myTempTransform = MathUtils.instance.createMatrix();
    private final float[] myTransform4 = new float[16];
    private final float[] myTranspose = new float[16];

    protected abstract void doInit();

    protected abstract void doRender(float[] transform);

    /**
     * When the given renderer has a scratch matrix, it is composed with
     * the world transform as 2x3 affine matrices in row-major order: [a b c; d e f]. The result is
     * widened to 4x4, transposed into column-major form for android.opengl, and then multiplied by
     * the given matrix.
     */
    protected void render(SceneRenderer renderer, float[] matrix) {
        float[] scratchMatrix;
        float[] worldtTransform = getWorldTransform();
        if (renderer == null || renderer.scratchMatrix == null) {
            scratchMatrix = worldtTransform;
        } else {
            scratchMatrix = this.myTempTransform;
            float[] renMatrix = renderer.scratchMatrix;
            scratchMatrix[0] = (renMatrix[0] * worldtTransform[0]) + (renMatrix[1] * worldtTransform[3]);
            scratchMatrix[1] = (renMatrix[0] * worldtTransform[1]) + (renMatrix[1] * worldtTransform[4]);
            scratchMatrix[2] = (renMatrix[0] * worldtTransform[2]) + (renMatrix[1] * worldtTransform[5]) + renMatrix[2];
            scratchMatrix[3] = (renMatrix[3] * worldtTransform[0]) + (renMatrix[4] * worldtTransform[3]);
            scratchMatrix[4] = (renMatrix[3] * worldtTransform[1]) + (renMatrix[4] * worldtTransform[4]);
            scratchMatrix[5] = (renMatrix[3] * worldtTransform[2]) + (renMatrix[4] * worldtTransform[5]) + renMatrix[5];
        }
        MathUtils.instance.toMatrix4(scratchMatrix, this.myTransform4);
        Matrix.transposeM(this.myTranspose, 0, this.myTransform4, 0);
        Matrix.multiplyMM(this.myTransform4, 0, matrix, 0, this.myTranspose, 0);
        // The renderer is remembered for bindBaseTexture and doDispose.
        this.myRenderer = renderer;
        doRender(this.myTransform4);
    }

    @Override
    protected void doDispose() {
        if (this.myRenderer != null) {
            this.myRenderer.unregister(this);
        }
        this.myRenderer = null;
    }

    /**
     * Returns false until the sprite has been rendered at least once, because no renderer is known
     * before that.
     */
    protected boolean bindBaseTexture(Texture texture, int unit) {
        if (this.myRenderer == null) {
            return false;
        }
        return this.myRenderer.disposeTexture(texture, unit);
    }
}
