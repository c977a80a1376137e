// Stand-in for the Facebook SDK (com.facebook; the served AAR needs the vendor app id and its servers, so it cannot start here): the share dialog; it hands the quote and link to the system share sheet.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(ShareLinkContent content) {
        String text = content.getQuote() != null ? content.getQuote() : "";
        if (content.getContentUrl() != null) text = text.isEmpty() ? content.getContentUrl().toString() : text + "\n" + content.getContentUrl();
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }
}
