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
     * Bit 4 of the mask means scaleRgb was omitted (false), and bit 8 means the output array was omitted
     * (null); scale(vSource, factor) passes 12 for both.
     */
    public static float[] scale$default(float[] vSource, float factor, boolean scaleRgb, float[] out, int mask, Object unused) {
        if ((mask & 4) != 0) {
            scaleRgb = false;
        }
        if ((mask & 8) != 0) {
            out = null;
        }
        return scale(vSource, factor, scaleRgb, out);
    }

    /**
     * Writes into out, or into vSource when out is null. Each slot reads only its own source
     * index, so writing in place gives the same result. The alpha multiplier is replaced by factor
     * while the alpha offset is scaled by it; RGB slots scale only when scaleRgb is true.
     */
    public static final float[] scale(float[] vSource, float factor, boolean scaleRgb, float[] out) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        float[] target = out == null ? vSource : out;
        target[0] = (scaleRgb ? factor : 1.0f) * vSource[0];
        target[1] = (scaleRgb ? factor : 1.0f) * vSource[1];
        target[2] = (scaleRgb ? factor : 1.0f) * vSource[2];
        target[3] = factor;
        target[4] = (scaleRgb ? factor : 1.0f) * vSource[4];
        target[5] = (scaleRgb ? factor : 1.0f) * vSource[5];
        target[6] = (scaleRgb ? factor : 1.0f) * vSource[6];
        target[7] = vSource[7] * factor;
        return target;
    }

    public static final float[] scale(float[] vSource, float factor) {
        return scale$default(vSource, factor, false, null, 12, null);
    }

    public static final void setColor(float[] v, int color) {
        setColor$default(v, color, 0.0f, 4, null);
    }

    public static final void setColorMix(float[] v, int color, int mixColor) {
        setColorMix$default(v, color, mixColor, 0.0f, 8, null);
    }

    /**
     * The default mix color 0xFFFFFF has a zero alpha byte, so setColorMix(v, c) reduces to a
     * plain multiply by c.
     */
    public static void setColorMix$default(float[] v, int color, int mixColor, float alpha, int mask, Object unused) {
        if ((mask & 4) != 0) {
            mixColor = 16777215;
        }
        if ((mask & 8) != 0) {
            alpha = 1.0f;
        }
        setColorMix(v, color, mixColor, alpha);
    }

    public static final void setMultiply(float[] v, int color) {
        setMultiply$default(v, color, 0.0f, 4, null);
    }

    public static void setMultiply$default(float[] v, int color, float alpha, int mask, Object unused) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setMultiply(v, color, alpha);
    }

    /**
     * Multipliers come from the RGB bytes of color, whose alpha byte is ignored, and offsets are
     * zeroed. For example, 0x804020 gives 0.502, 0.251 and 0.125.
     */
    public static final void setMultiply(float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((color >> 16) & 255) / 255.0f;
        v[1] = ((color >> 8) & 255) / 255.0f;
        v[2] = (color & 255) / 255.0f;
        v[3] = alpha;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    /**
     * Zeroed multipliers plus offsets taken from color replace every source RGB with color, keeping only
     * alpha times the given alpha.
     */
    public static final void setColor(float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 0.0f;
        v[1] = 0.0f;
        v[2] = 0.0f;
        v[3] = alpha;
        v[4] = ((color >> 16) & 255) / 255.0f;
        v[5] = ((color >> 8) & 255) / 255.0f;
        v[6] = (color & 255) / 255.0f;
        v[7] = 0.0f;
    }

    public static void setColor$default(float[] v, int color, float alpha, int mask, Object unused) {
        if ((mask & 4) != 0) {
            alpha = 1.0f;
        }
        setColor(v, color, alpha);
    }

    /**
     * The amount is clamped to 0..1 and gives src*(1-a) + color*a per channel. With a = 0.25 and
     * 0xFF0000, the multipliers are 0.75 and the red offset is 0.25.
     */
    public final void setTint(float[] v, int color, float amount) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        float clamped = Math.max(0.0f, Math.min(1.0f, amount));
        float maxByte = 255;
        float red = ((color >> 16) & 255) / maxByte;
        float green = ((color >> 8) & 255) / maxByte;
        float blue = (color & 255) / maxByte;
        v[0] = 1 - clamped;
        v[1] = 1 - clamped;
        v[2] = 1 - clamped;
        v[3] = 1.0f;
        v[4] = red * clamped;
        v[5] = green * clamped;
        v[6] = clamped * blue;
        v[7] = 0.0f;
    }

    /**
     * Offsets are stored in 0..1 and scaled by 255 here, and each channel is rounded half-to-even
     * by Math.rint. ctv[3], ctv[7] and the alpha byte of color are not read.
     */
    public final int transformColor(int color, float[] ctv) {
        Intrinsics.checkParameterIsNotNull(ctv, "ctv");
        return (RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((color >> 16) & 255) * ctv[0]) + (ctv[4] * 255))), 255) << 16) + (RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint((((color >> 8) & 255) * ctv[1]) + (ctv[5] * 255))), 255) << 8) + RangesKt.coerceAtMost(MathKt.roundToInt((float) Math.rint(((color & 255) * ctv[2]) + (ctv[6] * 255))), 255);
    }

    /**
     * The alpha byte of mixColor is the mix fraction m, and the output is src*(1-m)*color/255 + m*mixColor. For mixColor
     * = 0x80FFFFFF, m is 128/255, about 0.502.
     */
    public static final void setColorMix(float[] v, int color, int mixColor, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        float mix = ((mixColor >> 24) & 255) / 255.0f;
        float colorScale = (1 - mix) / 255;
        v[0] = ((color >> 16) & 255) * colorScale;
        v[1] = ((color >> 8) & 255) * colorScale;
        v[2] = colorScale * (color & 255);
        v[3] = alpha;
        float mixScale = mix / 255;
        v[4] = ((mixColor >> 16) & 255) * mixScale;
        v[5] = ((mixColor >> 8) & 255) * mixScale;
        v[6] = mixScale * (mixColor & 255);
        v[7] = 0.0f;
    }

    /**
     * Only the multiplier slots are written; the offsets keep their previous values.
     */
    public final void setRgba(float[] v, int color, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((color >> 16) & 255) / 255.0f;
        v[1] = ((color >> 8) & 255) / 255.0f;
        v[2] = (color & 255) / 255.0f;
        v[3] = alpha;
    }

    /**
     * Same as setRgba, but the alpha multiplier and the offsets are left untouched.
     */
    public final void setRgb(float[] v, int color) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = ((color >> 16) & 255) / 255.0f;
        v[1] = ((color >> 8) & 255) / 255.0f;
        v[2] = (color & 255) / 255.0f;
    }

    public final void setWhite(float[] v, float alpha) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        v[0] = 1.0f;
        v[1] = 1.0f;
        v[2] = 1.0f;
        v[3] = alpha;
        v[4] = 0.0f;
        v[5] = 0.0f;
        v[6] = 0.0f;
        v[7] = 0.0f;
    }

    public static final float[] concat(float[] first, float[] second) {
        return concat$default(first, second, null, 4, null);
    }

    public static float[] concat$default(float[] first, float[] second, float[] out, int mask, Object unused) {
        if ((mask & 4) != 0) {
            out = null;
        }
        return concat(first, second, out);
    }

    /**
     * Applies first, then second: multipliers multiply, and each offset is offset1*mult2 +
     * offset2, so order matters. A null operand returns the other array itself without writing
     * out. Otherwise the result goes to out, or over first when out is null.
     */
    public static final float[] concat(float[] first, float[] second, float[] out) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        float[] target = out == null ? first : out;
        target[0] = first[0] * second[0];
        target[1] = first[1] * second[1];
        target[2] = first[2] * second[2];
        target[3] = first[3] * second[3];
        target[4] = (first[4] * second[0]) + second[4];
        target[5] = (first[5] * second[1]) + second[5];
        target[6] = (first[6] * second[2]) + second[6];
        target[7] = (first[7] * second[3]) + second[7];
        return target;
    }

    /**
     * Returns a fresh array on each call, so callers may modify it.
     */
    public final float[] identity() {
        return new float[]{1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f};
    }

    public final float[] copy(float[] vSource, float[] out) {
        Intrinsics.checkParameterIsNotNull(vSource, "vSource");
        // A null destination is allocated here, so callers must use the return value.
        if (out == null) {
            out = identity();
        }
        out[0] = vSource[0];
        out[1] = vSource[1];
        out[2] = vSource[2];
        out[3] = vSource[3];
        out[4] = vSource[4];
        out[5] = vSource[5];
        out[6] = vSource[6];
        out[7] = vSource[7];
        return out;
    }
}
