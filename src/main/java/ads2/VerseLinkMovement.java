/*
 * Handles taps on links in a TextView. When a touch is released, it finds the URLSpan under the
 * finger. For links starting with "B", it parses the book id, chapter and first verse, then looks
 * the book up in BibleRepository on a new thread. The result is posted back to the main looper,
 * which opens the chapter through AppUtils. One shared instance serves every view; attach must
 * supply the context and activity first, both held weakly. Other touches go only to a gesture
 * detector.
 */
package ads2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import model.BookInfo;

public class VerseLinkMovement extends LinkMovementMethod {

    /**
     * Held weakly so the shared instance does not keep the context or activity reachable on its
     * own.
     */
    private WeakReference contextRef;
    private WeakReference activityRef;

    /**
     * Consumes flings and ignores long presses for touches that hit no verse link.
     */
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {}

    });

    private void showLinkPopup(String bookname, int chapter, int verse, int etVerse, int selectedHighlightColor) {
        Activity activity = activityRef != null ? (Activity) activityRef.get() : null;
        // Nothing opens if the activity is gone or finishing by the time the lookup returns.
        if (null == activity || activity.isFinishing()) return;
        AppUtils.INSTANCE.openChapter(activity,  bookname, chapter, verse, etVerse, selectedHighlightColor, 1, "Link");
    }

    // Runs off the main thread; the popup itself is posted back to the main looper.
    private void resolveLink(BibleRepository repository, Context context, String bookref[], int chapterNum, int verse)
    {
        // A book id that fails to parse becomes 0; when no book comes back, nothing opens.
        BookInfo bk = repository.getBookInfoById(context, AppUtils.INSTANCE.parseIntOrDefault(bookref[1], 0) );
        String bookname = bk != null ? bk.getName() : null;
        if(bk!=null)
        {
            int chapter = bk.getId();
            int etVerse = repository.getVerseCount(context, chapter);
            // The chapter must be opened on the main thread, so the result is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(() -> showLinkPopup(bookname, chapterNum, chapter, verse, etVerse));
        }
    }

    private VerseLinkMovement() {}

    public static VerseLinkMovement getInstance() { return SingletonHolder.get();}

    /**
     * Until this is called, both references are null, and taps on verse links are consumed but do
     * nothing.
     */
    public void attach(Context context, Activity activity)
    {
        contextRef = new WeakReference<>(context);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the scroll offset.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if (link.length != 0) {

                Context context = contextRef != null ? (Context) contextRef.get() : null;
                // The event is still consumed when the context has already been collected.
                if (null == context ) return true;

                String url = link[0].getURL();
                // Verse links look like "B...:<book> <chapter>:<verse>[-<verse>]"
                if (url.startsWith("B")) {

                    BibleRepository repository = BibleRepository.INSTANCE;

                    // Example: "B:12 3:16-18" splits into "B:12" and "3:16-18", giving book 12,
                    // chapter 3 and verse 16; the end verse is not used.
                    String splitstr[] = url.split(" ");
                    if (splitstr.length > 1) {
                        String bookref[] = splitstr[0].split(":");
                        String chaptstr[] = splitstr[1].split(":");

                        if (bookref.length > 1 && chaptstr.length > 1) {
                            int chapterNum = AppUtils.INSTANCE.parseIntOrDefault(chaptstr[0], 0);
                            String verses[] = chaptstr[1].split("-");
                            if (verses.length > 0) {
                                int verse = AppUtils.INSTANCE.parseIntOrDefault(verses[0], 0);
                                new Thread(() -> resolveLink(repository, context, bookref, chapterNum, verse)).start();
                            }
                        }
                    }
                    // Any "B" link consumes the tap, even one too malformed to open.
                    return true;
                }
            }
        }
        // The superclass handler is never called, so links that do not start with "B" are not
        // opened here.
        return gestureDetector.onTouchEvent(event);
    }

    private abstract static class SingletonHolder {
        private static final VerseLinkMovement INSTANCE
                = new VerseLinkMovement();

        static VerseLinkMovement get()
        {
            return INSTANCE;
        }
    }

}
