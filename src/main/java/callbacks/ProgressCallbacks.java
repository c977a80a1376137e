package callbacks;

/**
 * Progress of the Bible data install (DbRestorer, BibleRepository's update task).
 */
public interface ProgressCallbacks {

    void onComplete();

    void onError(String message);

    void onProgress(int progress, String step);

    void onStatus(String step);

    void onUpdateFinished();
}
