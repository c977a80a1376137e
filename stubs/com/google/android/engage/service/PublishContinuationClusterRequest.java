// Stand-in for the Google Engage SDK (com.google.android.engage, not served): a request to publish the continuation cluster.
package com.google.android.engage.service;

import com.google.android.engage.common.datamodel.ContinuationCluster;

public class PublishContinuationClusterRequest {

    private final ContinuationCluster continuationCluster;

    PublishContinuationClusterRequest(ContinuationCluster continuationCluster) {
        this.continuationCluster = continuationCluster;
    }

    @Override
    public String toString() {
        return String.valueOf(continuationCluster);
    }

    public static class Builder {
        private ContinuationCluster continuationCluster;

        public Builder setContinuationCluster(ContinuationCluster continuationCluster) {
            this.continuationCluster = continuationCluster;
            return this;
        }

        public PublishContinuationClusterRequest build() {
            return new PublishContinuationClusterRequest(continuationCluster);
        }
    }
}
