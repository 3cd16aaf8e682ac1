/*
 * Declares two host callbacks: applying an integer orientation and initializing the fragment.
 */
package yo.skyeraser.ui.actions;

public interface EditorCallbacks {
    void setOrientation(int orientation);
    void initFragment();
}
