/*
 * Publishes the reader's last-read book, with a progress percentage and a deep link, as a
 * continuation entry through the App Engage publish client. requestUpdate switches to the
 * application context and queues the work on a single-thread executor, so updates run one at a
 * time off the caller's thread. updateSafely reports any exception to Crashlytics. updateProgress
 * reads the last book and chapter from preferences, builds the entity and publishes it only when
 * the service reports itself available.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.engage.books.datamodel.EbookEntity;
import com.google.android.engage.common.datamodel.ContinuationCluster;
import com.google.android.engage.common.datamodel.Image;
import com.google.android.engage.service.AppEngagePublishClient;
import com.google.android.engage.service.PublishContinuationClusterRequest;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import model.BookInfo;
import app.resids.StringIds;
import ads2.AppUtils;
import ads2.BibleRepository;

public enum ProgressUpdater {
    INSTANCE;

    /**
     * With one thread, queued updates run in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Success callback for publishing; it does nothing.
     */
    public static void onSent(Void data) {
    }

    private void updateSafely(Context context) {
        try {
            updateProgress(context);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void updateProgress(Context context) {
        BibleRepository repository = BibleRepository.INSTANCE;
        AppUtils appUtils = AppUtils.INSTANCE;
        SharedPreferences preferences = appUtils.getPreferences(context);
        int bookId = preferences != null ? preferences.getInt("lastBook", 0) : 0;
        // A missing preferences object or an unset book yields 0 and stops here. This also
        // guarantees that preferences is non-null in the lines below.
        if (bookId <= 0) {
            return;
        }
        BookInfo bookInfo = repository.getBookInfo(context, bookId);
        if (bookInfo == null) {
            return;
        }
        String bookName = bookInfo.getName();
        // getVerseCount is used as the denominator of the percentage.
        int totalChapters = bookInfo.getVerseCount();
        // For example, a book named "Genesis" gives the key "lastGenesis". A missing or unparsable
        // value gives chapter 1.
        String chapterKey = "last" + bookName;
        int chapterNum = appUtils.parseIntOrDefault(preferences.getString(chapterKey, "1"), 1);
        int progressPercent = 0;
        if (totalChapters > 0) {
            // For example, chapter 25 of 50 gives 2500 / 50 = 50, and chapter 3 of 7 gives 300 / 7
            // = 42.86, which rounds to 43. The result is clamped to 0..100. A total of 0 skips the
            // division and leaves 0.
            int calculated = (int) Math.round((chapterNum * 100.0d) / totalChapters);
            progressPercent = calculated < 0 ? 0 : calculated;
            if (progressPercent > 100) {
                progressPercent = 100;
            }
        }
        // Builds a link of the form "<package>://R?B=<book>&C=<chapter>", so book 1, chapter 3
        // gives "?B=1&C=3".
        Uri actionUri = new Uri.Builder().scheme(context.getPackageName()).authority("R").appendQueryParameter("B", String.valueOf(bookId)).appendQueryParameter("C", String.valueOf(chapterNum)).build();
        Uri iconUri = Uri.parse("android.resource://" + context.getPackageName() + "/drawable/ic_launcher_foreground");
        Image iconSpec = new Image.Builder().setImageUri(iconUri).setImageWidthInPixel(900).setImageHeightInPixel(600).build();
        EbookEntity progressNotice = new EbookEntity.Builder().setName(bookName).addPosterImage(iconSpec).setDescription(context.getString(StringIds.progressText)).setActionLinkUri(actionUri).setProgressPercentComplete(progressPercent).build();
        ContinuationCluster config = new ContinuationCluster.Builder().addEntity(progressNotice).build();
        PublishContinuationClusterRequest request = new PublishContinuationClusterRequest.Builder().setContinuationCluster(config).build();
        AppEngagePublishClient taskManager = new AppEngagePublishClient(context);
        // Only publish when the service reports it is available.
        taskManager.isServiceAvailable().addOnCompleteListener((Task<Boolean> result) -> {
            // A failed availability check is ignored without being reported. Only failures of the
            // publish call itself reach Crashlytics.
            if (result.isSuccessful() && Boolean.TRUE.equals(result.getResult())) {
                taskManager.publishContinuationCluster(request).addOnSuccessListener((t) -> ProgressUpdater.onSent(t)).addOnFailureListener(e -> FirebaseCrashlytics.getInstance().recordException(e));
            }
        });
    }

    public void requestUpdate(Context context) {
        if (context == null) {
            return;
        }
        // The application context keeps the queued task from holding on to an activity.
        final Context appContext = context.getApplicationContext();
        // execute would throw RejectedExecutionException after shutdown, so the request is dropped
        // instead.
        if (this.executor.isShutdown()) {
            return;
        }
        this.executor.execute(() -> updateSafely(appContext));
    }
}
