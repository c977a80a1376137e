package io.realm;

import android.content.Context;

import io.realm.annotations.RealmModule;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for Realm Java's RealmConfiguration: where a Realm file lives and which model classes
 * (from the @RealmModule classes given) it holds.
 */
public class RealmConfiguration {

    private final File directory;
    private final String name;
    private final Set<Class<?>> modelClasses;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(Builder builder) {
        this.directory = builder.directory;
        this.name = builder.name;
        this.modelClasses = Collections.unmodifiableSet(new LinkedHashSet<>(builder.modelClasses));
        this.deleteRealmIfMigrationNeeded = builder.deleteRealmIfMigrationNeeded;
    }

    public String getPath() {
        return new File(directory, name).getAbsolutePath();
    }

    Set<Class<?>> getModelClasses() {
        return modelClasses;
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    public static class Builder {

        private final File directory;
        private String name = "default.realm";
        private final Set<Class<?>> modelClasses = new LinkedHashSet<>();
        private boolean deleteRealmIfMigrationNeeded;

        /** The file goes into the application's files directory, as set by Realm.init. */
        public Builder() {
            Context context = Realm.getApplicationContext();
            if (context == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
            this.directory = context.getFilesDir();
        }

        public Builder name(String filename) {
            this.name = filename;
            return this;
        }

        /** The stand-in's files are not encrypted: the key is accepted and not used. */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public Builder modules(Object baseModule, Object... additionalModules) {
            modelClasses.clear();
            addModule(baseModule);
            for (Object module : additionalModules) {
                addModule(module);
            }
            return this;
        }

        /** A file whose schema differs from the model classes is emptied instead of refused. */
        public Builder deleteRealmIfMigrationNeeded() {
            this.deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }

        private void addModule(Object module) {
            RealmModule realmModule = module.getClass().getAnnotation(RealmModule.class);
            if (realmModule == null) {
                throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule");
            }
            Collections.addAll(modelClasses, realmModule.classes());
        }
    }
}
