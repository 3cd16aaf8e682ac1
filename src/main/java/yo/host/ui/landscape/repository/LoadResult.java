/*
 * Holds one state of an asynchronous load: loading, error with an optional message, or success
 * with data, which callers check before reading getData.
 */
package yo.host.ui.landscape.repository;

public final class LoadResult<D> {
    private D data;
    // 0 - success, 1 - loading, 2 - error
    private int type = -1;
    private String message;

    public static LoadResult loading() {
        return new LoadResult(1, null, null);
    }

    public static LoadResult error(String message) {
        return new LoadResult(2, null, message);
    }

    public static <D> LoadResult success(D data) {
        return new LoadResult<>(0, data, null);
    }

    /**
     * Only the three factories call this, so type is always 0, 1 or 2 and the -1 default never
     * survives construction.
     */
    private LoadResult(int type, D data, String message) {
        this.type = type;
        this.data = data;
        this.message = message;
    }

    public boolean isLoading() {
        return type == 1;
    }

    public boolean isError() {
        return type == 2;
    }

    public boolean isSuccess() {
        return type == 0;
    }

    public D getData() {
        return data;
    }
}
