package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Realm Java's Realm (its native library runs only on Android devices): one open
 * instance of a file-backed store. Instances of one file share its objects; write transactions
 * take the file's lock and commit by rewriting the file.
 */
public class Realm {

    private static Context applicationContext;
    private static final ExecutorService asyncExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async-transactions");
        thread.setDaemon(true);
        return thread;
    });

    private final RealmConfiguration configuration;
    private final RealmStore store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    /**
     * Keeps the application context whose files directory new configurations use. Each call
     * replaces it, so a test's fresh Application is the one used.
     */
    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static synchronized Context getApplicationContext() {
        return applicationContext;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm(configuration, RealmStore.open(configuration));
    }

    public static boolean deleteRealm(RealmConfiguration configuration) {
        return RealmStore.delete(configuration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(store.table(clazz), clazz);
    }

    public RealmSchema getSchema() {
        checkOpen();
        return new RealmSchema(store.getClassNames());
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        if (closed) {
            return;
        }
        if (inTransaction) {
            cancelTransaction();
        }
        closed = true;
        store.release();
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        store.lockWrites();
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        try {
            store.save();
        } finally {
            inTransaction = false;
            store.unlockWrites();
        }
    }

    /** Drops the uncommitted changes by reading the file again. */
    public void cancelTransaction() {
        checkInTransaction();
        try {
            store.load();
        } finally {
            inTransaction = false;
            store.unlockWrites();
        }
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    /** Adds a copy of the unmanaged object and returns the copy, which the store holds. */
    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return store.insertCopy(object);
    }

    /**
     * Runs the transaction on a background thread with its own instance, then calls onSuccess or
     * onError on the calling thread's Looper.
     */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
                                        Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Asynchronous transactions need a thread with a Looper");
        }
        Handler handler = new Handler(looper);
        asyncExecutor.execute(() -> {
            Throwable failure = null;
            Realm bgRealm = Realm.getInstance(configuration);
            try {
                bgRealm.beginTransaction();
                transaction.execute(bgRealm);
                bgRealm.commitTransaction();
            } catch (Throwable e) {
                failure = e;
                if (bgRealm.isInTransaction()) {
                    bgRealm.cancelTransaction();
                }
            } finally {
                bgRealm.close();
            }
            Throwable error = failure;
            handler.post(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                }
            });
        });
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
