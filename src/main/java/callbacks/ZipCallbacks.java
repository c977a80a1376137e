package callbacks;

/**
 * The settings screen's broadcast receivers, registered when a Bible version is installed from a
 * zip or downloaded.
 */
public interface ZipCallbacks {
    void registerZipReceiver();

    void registerUpdateReceiver();

    void registerStatusReceiver();
}
