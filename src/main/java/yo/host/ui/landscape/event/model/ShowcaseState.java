/*
 * Wraps one of three private status codes. The constructor is private, so the factories are the
 * only way to create a state, and exactly one is* method returns true for each.
 */
package yo.host.ui.landscape.event.model;

/**
 * Loading state of the server showcase: loading, failed or loaded.
 */
public class ShowcaseState {
    private static final int LOADING = 1;
    private static final int ERROR = 2;
    private static final int SUCCESS = 3;

    private final int status;

    private ShowcaseState(int status) {
        this.status = status;
    }

    /**
     * Each factory call creates a new object, so compare states with the is* methods, not with ==.
     */
    public static ShowcaseState loading() {
        return new ShowcaseState(LOADING);
    }

    public static ShowcaseState error() {
        return new ShowcaseState(ERROR);
    }

    public static ShowcaseState success() {
        return new ShowcaseState(SUCCESS);
    }

    public boolean isLoading() {
        return status == LOADING;
    }

    public boolean isError() {
        return status == ERROR;
    }

    public boolean isSuccess() {
        return status == SUCCESS;
    }
}
