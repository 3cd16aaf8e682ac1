package yo.skyeraser.ui.actions;

/**
 * Moves the editor flow to a numbered step.
 */
public interface StepNavigator {
    void goToStep(int step);

    /**
     * Returns to the screen before the given step.
     */
    void stepBack(int step);

    /**
     * Ends editing with the landscape as the result.
     */
    void finishEditing();
}
