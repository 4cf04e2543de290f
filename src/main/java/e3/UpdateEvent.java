package e3;

/**
 * What DownloadDataService and UpdateDataService tell their caller ("splash" or "main") through
 * the EventBus.
 */
public class UpdateEvent {
    // the backend has changes that need a full download; PreferenceStore.getForceUpdate() is set
    public static final String UPDATE_TYPE = "update";
    // progress of a download, in percent
    public static final String PROGRESS_TYPE = "progress";
    // a download is stored
    public static final String DOWNLOADED_TYPE = "downloaded";
    // an update is stored (or there was none)
    public static final String UPDATED_TYPE = "updated";
    // a download or update failed; getMessage() says why
    public static final String ERROR_TYPE = "error";

    private final String type;
    private final String caller;
    private final int progress;
    private final String message;

    public UpdateEvent(String type, String caller, int progress, String message) {
        this.type = type;
        this.caller = caller;
        this.progress = progress;
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public String getCaller() {
        return caller;
    }

    public int getProgress() {
        return progress;
    }

    public String getMessage() {
        return message;
    }
}
