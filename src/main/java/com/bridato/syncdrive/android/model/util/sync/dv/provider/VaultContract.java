/*
 * Builds the vault cache's content Uris from the app's package name, once per injected singleton.
 * It also names the tables and file columns that VaultDatabase and VaultProvider share. The path
 * constants serve both as Uri paths and as SQLite table names, so a matched Uri leads straight to
 * its table.
 */
package com.bridato.syncdrive.android.model.util.sync.dv.provider;

import android.content.Context;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Uris and columns of the vault cache, the local copy of the user's repositories and files that
 * the vault sync keeps up to date. The authority is the one the vault sync adapter syncs.
 */
public final class VaultContract {

    /**
     * The authority is the package name plus this suffix, e.g. package a.b gives a.b.vault.sync,
     * which is what VaultProvider registers its Uris under.
     */
    static final String AUTHORITY_SUFFIX = ".vault.sync";

    static final String REPOSITORY_PATH = "repository";

    static final String FILE_PATH = "file";

    private VaultContract() {
    }

    /**
     * Both content Uris and the provider's UriMatcher build the authority here, so they always
     * agree for the same Context.
     */
    static String getAuthority(Context context) {
        return context.getPackageName() + AUTHORITY_SUFFIX;
    }

    /** The repositories: one row per name. */
    @Singleton
    public static class Repository {

        public static final String NAME = "name";

        private final Uri contentUri;

        @Inject
        public Repository(Context context) {
            contentUri = Uri.parse("content://" + getAuthority(context) + "/" + REPOSITORY_PATH);
        }

        public final Uri getContentUri() {
            return contentUri;
        }
    }

    /** Files and folders; "file" is 1 for a file and 0 for a folder. */
    @Singleton
    public static class File {

        /** The columns in the order the vault cache reads them. */
        public static final String[] COLUMNS = new String[]{"file", "parentPath", "name", "extension", "repository",
                "contentToken", "checksum", "mimeType", "versionCreated", "timelineDate", "favorite", "width",
                "height", "album", "artist", "title", "track", "genre", "duration", "size", "contentPermissions",
                "contentPermissionsDetail"};

        private final Uri contentUri;

        @Inject
        public File(Context context) {
            contentUri = Uri.parse("content://" + getAuthority(context) + "/" + FILE_PATH);
        }

        public final Uri getContentUri() {
            return contentUri;
        }
    }
}
