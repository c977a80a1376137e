// Stand-in for the Google Engage SDK (com.google.android.engage, not served): the "continue" row of entities.
package com.google.android.engage.common.datamodel;

import java.util.ArrayList;
import java.util.List;

public class ContinuationCluster {

    private final List<Entity> entities;

    ContinuationCluster(List<Entity> entities) {
        this.entities = entities;
    }

    @Override
    public String toString() {
        return "ContinuationCluster" + entities;
    }

    public static class Builder {
        private final List<Entity> entities = new ArrayList<>();

        public Builder addEntity(Entity entity) {
            entities.add(entity);
            return this;
        }

        public ContinuationCluster build() {
            return new ContinuationCluster(entities);
        }
    }
}
