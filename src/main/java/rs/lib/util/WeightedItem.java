/*
 * Pairs a weight with a supplier: weightedRandom reads weight directly and calls get only on the
 * chosen item, and get asks the supplier again on every pick.
 */
package rs.lib.util;

import java.util.function.Supplier;

/**
 * A choice for RandomUtil.weightedRandom: the supplier makes the picked object, and the weight
 * sets the chance of the pick against the other items' weights.
 */
public class WeightedItem {
    public final float weight;
    private final Supplier<?> supplier;

    public WeightedItem(float weight, Supplier<?> supplier) {
        this.weight = weight;
        this.supplier = supplier;
    }

    public Object get() {
        return supplier.get();
    }
}
