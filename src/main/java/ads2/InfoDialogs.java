package ads2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.resids.DimenIds;
import app.resids.StringIds;

public enum InfoDialogs {
    INSTANCE;

    /**
     * إنشاء وإظهار حوار معلومات بتنسيق HTML.
     *
     * @param ctx      سياق الإنشاء
     * @param activity كائن Activity لتفادي إظهار الحوار عند الإنهاء
     * @param html     نص HTML الذي سيُعرض
     * @param font     خاصية الخط الملحقة
     * @return AlertDialog المُنشأ، أو null إذا كان ctx فارغًا
     */
    public AlertDialog createInfoDialog(Context ctx, Activity activity, String html, Typeface font) {
        // A null context yields null and shows no dialog.
        if (ctx == null) return null;

        // إعداد عرض النص داخل ScrollView
        TextView tv = new TextView(ctx);
        tv.setText(Html.fromHtml(html));
        tv.setTextIsSelectable(true);
        // Keeps the text selectable and swallows the IndexOutOfBoundsException a touch on the
        // selectable text can throw; returning true treats the touch as handled.
        tv.setMovementMethod(new ArrowKeyMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                try {
                    return super.onTouchEvent(widget, buffer, event);
                } catch (IndexOutOfBoundsException e) {
                    return true;
                }
            }
        });
        tv.setTypeface(font);
        // getDimension already returns pixels, so the PX unit avoids scaling the size a second
        // time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ctx.getResources().getDimension(DimenIds.infoTextSize));

        AppUtils appUtils = AppUtils.INSTANCE;
        tv.setHighlightColor(appUtils.getThemeColor(ctx, "txyqaCbak"));

        // 8dp of padding, which is 16 px at density 2.0.
        int contentPadding = (int) (8 * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(contentPadding, contentPadding, contentPadding, contentPadding);

        ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(tv);

        // حواف جانبية داخل AlertDialog
        FrameLayout wrapper = new FrameLayout(ctx);
        int hMargin = (int) (15 * ctx.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        // Full margin at the sides, half on top, a quarter below; at density 2.0 that gives 30,
        // 15, 30 and 7 px after integer division.
        lp.setMargins(hMargin, hMargin / 2, hMargin, hMargin / 4);
        wrapper.addView(scrollView, lp);

        // بناء الحوار
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(wrapper)
                .setTitle(ctx.getString(StringIds.infoDialogTitle))
                .setCancelable(true)
                .setNegativeButton(ctx.getString(StringIds.dialogClose), null)
                .create();

        // التحقق من سلامة الـ Activity قبل الإظهار
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
            // AlertDialog buttons exist only after show(), so tinting has to follow it.
            appUtils.tintDialogButton(ctx, dialog);
        }
        return dialog;
    }
}
