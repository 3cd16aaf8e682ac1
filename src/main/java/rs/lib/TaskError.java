/*
 * An exception that carries an id, a user message and mutable details. It records where it was
 * made in a separate Exception, so the place of creation survives when it is thrown elsewhere or
 * copied. The copy constructor shares that stack and the cause but starts with its own details
 * field. toString shows the id and message, and the details only when they are set.
 */
package rs.lib;

/**
 * Error a task finishes with: an id that code checks ("loadError", "noConnection"...), a message
 * that can be shown to the user, and optional details for the log.
 */
public class TaskError extends Exception {
    private final String id;
    private final String userMessage;
    private String details;
    private final Exception constructionStack;

    public TaskError(String id, String userMessage) {
        this(id, userMessage, null);
    }

    public TaskError(String id, String userMessage, String details) {
        super(userMessage);
        this.id = id;
        this.userMessage = userMessage;
        this.details = details;
        // A fresh Exception captures the stack at construction; it is never thrown.
        this.constructionStack = new Exception();
    }

    /**
     * An error caused by a throwable, e.g. a download library's error; the user message is given.
     */
    public TaskError(String id, Throwable cause, String userMessage) {
        super(userMessage, cause);
        this.id = id;
        this.userMessage = userMessage;
        // The cause's toString becomes the details, for example its class name and message; a null
        // cause leaves details null.
        this.details = cause == null ? null : String.valueOf(cause);
        this.constructionStack = new Exception();
    }

    /**
     * An unexpected exception: id "error", the exception's message as the user message.
     */
    public TaskError(Throwable cause) {
        // A null cause gives a null user message and null details.
        this("error", cause, cause == null ? null : cause.getMessage());
    }

    /**
     * A copy; later changes to the source's details do not reach the copy.
     */
    public TaskError(TaskError source) {
        super(source.getMessage(), source.getCause());
        this.id = source.id;
        this.userMessage = source.userMessage;
        this.details = source.details;
        this.constructionStack = source.constructionStack;
    }

    public String getId() {
        return id;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Exception getConstructionStack() {
        return constructionStack;
    }

    @Override
    public String toString() {
        String s = "TaskError id=" + id + ", message=" + userMessage;
        if (details != null) {
            s += ", details=" + details;
        }
        return s;
    }
}
