/*
 * Adds nothing to PhotoFragment except its own tag, "PreviewFragment".
 */
package yo.skyeraser.ui.actions;

/**
 * The pan and crop step (mode 3 from the navigator's arguments) of the landscape preview.
 */
public class PreviewFragment extends PhotoFragment {

    public PreviewFragment() {
        super("PreviewFragment");
    }
}
