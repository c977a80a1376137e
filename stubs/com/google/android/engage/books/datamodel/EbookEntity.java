// Stand-in for the Google Engage SDK (com.google.android.engage, not served): a book with the reader's progress and a link back into the app.
package com.google.android.engage.books.datamodel;

import android.net.Uri;

import com.google.android.engage.common.datamodel.Entity;
import com.google.android.engage.common.datamodel.Image;

import java.util.ArrayList;
import java.util.List;

public class EbookEntity extends Entity {

    private final Builder builder;

    EbookEntity(Builder builder) {
        this.builder = builder;
    }

    @Override
    public String toString() {
        return "EbookEntity{name=" + builder.name + ", description=" + builder.description + ", posters=" + builder.posterImages
                + ", link=" + builder.actionLinkUri + ", progress=" + builder.progressPercentComplete + "}";
    }

    public static class Builder {
        private String name;
        private String description;
        private final List<Image> posterImages = new ArrayList<>();
        private Uri actionLinkUri;
        private int progressPercentComplete;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder addPosterImage(Image image) {
            posterImages.add(image);
            return this;
        }

        public Builder setActionLinkUri(Uri actionLinkUri) {
            this.actionLinkUri = actionLinkUri;
            return this;
        }

        public Builder setProgressPercentComplete(int progressPercentComplete) {
            this.progressPercentComplete = progressPercentComplete;
            return this;
        }

        public EbookEntity build() {
            return new EbookEntity(this);
        }
    }
}
