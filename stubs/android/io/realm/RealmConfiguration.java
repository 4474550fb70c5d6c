/*
 * Stand-in for Realm Java's RealmConfiguration (io.realm), whose Android library cannot run on this JVM. A configuration
 * names the directory whose (in-memory) data a Realm opens; the other options are kept but have no effect here.
 */
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    private final File directory;

    private RealmConfiguration(File directory) {
        this.directory = directory;
    }

    public File getRealmDirectory() {
        return directory;
    }

    public static class Builder {

        private File directory;

        public Builder() {
            Context context = Realm.getApplicationContext();
            directory = context != null ? context.getFilesDir() : new File(".");
        }

        public Builder directory(File directory) {
            this.directory = directory;
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public Builder compactOnLaunch(CompactOnLaunchCallback callback) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(directory);
        }
    }
}
