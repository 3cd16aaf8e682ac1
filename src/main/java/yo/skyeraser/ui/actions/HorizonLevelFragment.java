/*
 * A PreviewFragment2 with its own tag, fixed to mode 2.
 */
package yo.skyeraser.ui.actions;

public class HorizonLevelFragment extends PreviewFragment2 {

    public HorizonLevelFragment() {
        super("HorizonLevelFragment");

        setMode(2);
    }
}
