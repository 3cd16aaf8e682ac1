package yo.skyeraser.ui.actions;

/**
 * Moves the editor flow to a numbered step.
 */
public interface StepNavigator {
    void goToStep(int step);
}
