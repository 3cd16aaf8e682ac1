// Stand-in for the speed-dial library (com.leinardi.android:speed-dial, an AAR): one item of the
// speed dial menu, with its id, icon, label and colour.
package com.leinardi.android.speeddial;

public class SpeedDialActionItem {
    private final int id;
    private final int fabImageResource;
    private final String label;
    private final int fabBackgroundColor;

    private SpeedDialActionItem(Builder builder) {
        id = builder.id;
        fabImageResource = builder.fabImageResource;
        label = builder.label;
        fabBackgroundColor = builder.fabBackgroundColor;
    }

    public int getId() {
        return id;
    }

    public int getFabImageResource() {
        return fabImageResource;
    }

    public String getLabel() {
        return label;
    }

    public int getFabBackgroundColor() {
        return fabBackgroundColor;
    }

    public static class Builder {
        private final int id;
        private final int fabImageResource;
        private String label;
        /**
         * A fixed grey here, unlike the library, where an unset colour falls back to a theme
         * colour.
         */
        private int fabBackgroundColor = 0xff808080;

        public Builder(int id, int fabImageResource) {
            this.id = id;
            this.fabImageResource = fabImageResource;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setFabBackgroundColor(int color) {
            this.fabBackgroundColor = color;
            return this;
        }

        public SpeedDialActionItem create() {
            return new SpeedDialActionItem(this);
        }
    }
}
