// Stand-in for the Google Engage SDK (com.google.android.engage, not served): an image of an entity, with its size in pixels.
package com.google.android.engage.common.datamodel;

import android.net.Uri;

public class Image {

    private final Uri imageUri;
    private final int width;
    private final int height;

    Image(Uri imageUri, int width, int height) {
        this.imageUri = imageUri;
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return imageUri + " " + width + "x" + height;
    }

    public static class Builder {
        private Uri imageUri;
        private int width;
        private int height;

        public Builder setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Builder setImageWidthInPixel(int width) {
            this.width = width;
            return this;
        }

        public Builder setImageHeightInPixel(int height) {
            this.height = height;
            return this;
        }

        public Image build() {
            return new Image(imageUri, width, height);
        }
    }
}
