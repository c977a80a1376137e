package messaging;

/**
 * The answer to a push registration request: the server's reply or the error text.
 */
public interface RequestCallback {
    void onSuccess(String message);

    void onFailure(String message);
}
