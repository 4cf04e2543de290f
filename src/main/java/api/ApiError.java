package api;

/**
 * The body of a failed backend call: {"message": "..."}.
 */
public class ApiError {
    private String message;

    public String getMessage() {
        return message;
    }
}
