package rs.lib.core.color;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * A color transform is 8 floats: RGBA multipliers followed by RGBA offsets.
 */
public final class ColorTransform {
    public static final ColorTransform instance = new ColorTransform();
    private static final int SIZE = 8;

    private ColorTransform() {
    }

    /**
     * Bit 4 of the mask means z was omitted (false), and bit 8 means the output array was omitted
     * (null); scale(fArr, factor) passes 12 for both.
     */
    public static float[] scale$default(float[] fArr, float factor, boolean z, float[] fArr2, int i, Object obj) {
        if ((i & 4) != 0) {
            z = false;
        }
        if ((i & 8) != 0) {
            fArr2 = null;
        }
        return scale(fArr, factor, z, fArr2);
    }

    /**
     * Writes into fArr, or into vSource when fArr is null. Each slot reads only its own source
     * index, so writing in place gives the same result. The alpha multiplier is replaced by factor
     * while the alpha offset is scaled by it; RGB slots scale only when z is true.
     */
    public static final float[] scale(float[] vSource, float factor, boolean z, float[] fArr) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        float[] fArr2 = fArr == null ? vSource : fArr;
        fArr2[0] = (z ? factor : 1.0f) * vSource[0];
        fArr2[1] = (z ? factor : 1.0f) * vSource[1];
        fArr2[2] = (z ? factor : 1.0f) * vSource[2];
        fArr2[3] = factor;
        fArr2[4] = (z ? factor : 1.0f) * vSource[4];
        fArr2[5] = (z ? factor : 1.0f) * vSource[5];
        fArr2[6] = (z ? factor : 1.0f) * vSource[6];
        fArr2[7] = vSource[7] * factor;
        return fArr2;
    }

    public static final float[] scale(float[] fArr, float factor) {
        return scale$default(fArr, factor, false, null, 12, null);
    }

    public static final void setColor(float[] fArr, int i) {
        setColor$default(fArr, i, 0.0f, 4, null);
    }

    public static final void setColorMix(float[] fArr, int i, int i2) {
        setColorMix$default(fArr, i, i2, 0.0f, 8, null);
    }

    /**
     * The default mix color 0xFFFFFF has a zero alpha byte, so setColorMix(v, c) reduces to a
     * plain multiply by c.
     */
    public static void setColorMix$default(float[] fArr, int i, int i2, float f, int i3, Object obj) {
        if ((i3 & 4) != 0) {
            i2 = 16777215;
        }
        if ((i3 & 8) != 0) {
            f = 1.0f;
        }
        setColorMix(fArr, i, i2, f);
    }

    public static final void setMultiply(float[] fArr, int i) {
        setMultiply$default(fArr, i, 0.0f, 4, null);
    }

    public static void setMultiply$default(float[] fArr, int i, float f, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            f = 1.0f;
        }
        setMultiply(fArr, i, f);
    }

    /**
     * Multipliers come from the RGB bytes of i, whose alpha byte is ignored, and offsets are
     * zeroed. For example, 0x804020 gives 0.502, 0.251 and 0.125.
     */
    public static final void setMultiply(float[] v, int i, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((i >> 16) & 255) / 255.0f;
        v[1] = ((i >> 8) & 255) / 255.0f;
        v[2] = (i & 255) / 255.0f;
        v[3] = f;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    /**
     * Zeroed multipliers plus offsets taken from i replace every source RGB with i, keeping only
     * alpha times f.
     */
    public static final void setColor(float[] vSource, int i, float f) {
        Intrinsics.checkParameterIsNotNull(vSource, "v");
        vSource[0] = 0.0f;
        vSource[1] = 0.0f;
        vSource[2] = 0.0f;
        vSource[3] = f;
        vSource[4] = ((i >> 16) & 255) / 255.0f;
        vSource[5] = ((i >> 8) & 255) / 255.0f;
        vSource[6] = (i & 255) / 255.0f;
        vSource[7] = 0.0f;
    }

    public static void setColor$default(float[] fArr, int i, float f, int i2, Object obj) {
        if ((i2 & 4) != 0) {
            f = 1.0f;
        }
        setColor(fArr, i, f);
    }

    /**
     * The amount is clamped to 0..1 and gives src*(1-a) + color*a per channel. With a = 0.25 and
     * 0xFF0000, the multipliers are 0.75 and the red offset is 0.25.
     */
    public final void setTint(float[] v, int i, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        float max = Math.max(0.0f, Math.min(1.0f, f));
        float f2 = 255;
        float f3 = ((i >> 16) & 255) / f2;
        float f4 = ((i >> 8) & 255) / f2;
        float f5 = (i & 255) / f2;
        v[0] = 1 - max;
        v[1] = 1 - max;
        v[2] = 1 - max;
        v[3] = 1.0f;
        v[4] = f3 * max;
        v[5] = f4 * max;
        v[6] = max * f5;
        v[7] = 0.0f;
    }

    /**
     * Offsets are stored in 0..1 and scaled by 255 here, and each channel is rounded half-to-even
     * by Math.rint. ctv[3], ctv[7] and the alpha byte of i are not read.
     */
    public final int transformColor(int i, float[] ctv) {
        Intrinsics.checkParameterIsNotNull(ctv, "ctv");
        return (RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((i >> 16) & 255) * ctv[0]) + (ctv[4] * 255))), 255) << 16) + (RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((float) ((i >> 8) & 255)) * ctv[1]) + (ctv[5] * 255))), 255) << 8) + RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((float) (i & 255)) * ctv[2]) + (ctv[6] * 255))), 255);
    }

    /**
     * The alpha byte of i2 is the mix fraction m, and the output is src*(1-m)*i/255 + m*i2. For i2
     * = 0x80FFFFFF, m is 128/255, about 0.502.
     */
    public static final void setColorMix(float[] v, int i, int i2, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        float f2 = ((i2 >> 24) & 255) / 255.0f;
        float f3 = (1 - f2) / 255;
        v[0] = ((i >> 16) & 255) * f3;
        v[1] = ((i >> 8) & 255) * f3;
        v[2] = f3 * (i & 255);
        v[3] = f;
        float f4 = f2 / 255;
        v[4] = ((i2 >> 16) & 255) * f4;
        v[5] = ((i2 >> 8) & 255) * f4;
        v[6] = f4 * (i2 & 255);
        v[7] = 0.0f;
    }

    /**
     * Only the multiplier slots are written; the offsets keep their previous values.
     */
    public final void setRgba(float[] v, int i, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((i >> 16) & 255) / 255.0f;
        v[1] = ((i >> 8) & 255) / 255.0f;
        v[2] = (i & 255) / 255.0f;
        v[3] = f;
    }

    /**
     * Same as setRgba, but the alpha multiplier and the offsets are left untouched.
     */
    public final void setRgb(float[] v, int i) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((i >> 16) & 255) / 255.0f;
        v[1] = ((i >> 8) & 255) / 255.0f;
        v[2] = (i & 255) / 255.0f;
    }

    public final void setWhite(float[] v, float f) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 1.0f;
        v[1] = 1.0f;
        v[2] = 1.0f;
        v[3] = f;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    public static final float[] concat(float[] fArr, float[] fArr2) {
        return concat$default(fArr, fArr2, null, 4, null);
    }

    public static float[] concat$default(float[] fArr, float[] fArr2, float[] fArr3, int i, Object obj) {
        if ((i & 4) != 0) {
            fArr3 = null;
        }
        return concat(fArr, fArr2, fArr3);
    }

    /**
     * Applies fArr first, then fArr2: multipliers multiply, and each offset is offset1*mult2 +
     * offset2, so order matters. A null operand returns the other array itself without writing
     * fArr3. Otherwise the result goes to fArr3, or over fArr when fArr3 is null.
     */
    public static final float[] concat(float[] fArr, float[] fArr2, float[] fArr3) {
        if (fArr2 == null) {
            return fArr;
        }
        if (fArr == null) {
            return fArr2;
        }
        float[] fArr4 = fArr3 == null ? fArr : fArr3;
        fArr4[0] = fArr[0] * fArr2[0];
        fArr4[1] = fArr[1] * fArr2[1];
        fArr4[2] = fArr[2] * fArr2[2];
        fArr4[3] = fArr[3] * fArr2[3];
        fArr4[4] = (fArr[4] * fArr2[0]) + fArr2[4];
        fArr4[5] = (fArr[5] * fArr2[1]) + fArr2[5];
        fArr4[6] = (fArr[6] * fArr2[2]) + fArr2[6];
        fArr4[7] = (fArr[7] * fArr2[3]) + fArr2[7];
        return fArr4;
    }

    /**
     * Returns a fresh array on each call, so callers may modify it.
     */
    public final float[] identity() {
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    public final float[] copy(float[] vSource, float[] fArr) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        // A null destination is allocated here, so callers must use the return value.
        if (fArr == null) {
            fArr = identity();
        }
        fArr[0] = vSource[0];
        fArr[1] = vSource[1];
        fArr[2] = vSource[2];
        fArr[3] = vSource[3];
        fArr[4] = vSource[4];
        fArr[5] = vSource[5];
        fArr[6] = vSource[6];
        fArr[7] = vSource[7];
        return fArr;
    }
}
