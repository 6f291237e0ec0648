/*
 * Pairs each original Uri with the one meant to replace it: sourceUri with newSourceUri, and
 * backupUri with newBackupUri. All four are final and set only in the constructor, so a result
 * never changes after it is created.
 */
package model;

import android.net.Uri;

/**
 * A rebuilt .dat and its .toc: each original and the temp copy that is to replace it.
 */
public class TxdRebuildResult {
    private final Uri sourceUri;
    private final Uri newSourceUri;
    private final Uri backupUri;
    private final Uri newBackupUri;

    public TxdRebuildResult(Uri sourceUri, Uri newSourceUri, Uri backupUri, Uri newBackupUri) {
        this.sourceUri = sourceUri;
        this.newSourceUri = newSourceUri;
        this.backupUri = backupUri;
        this.newBackupUri = newBackupUri;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public Uri getNewSourceUri() {
        return newSourceUri;
    }

    public Uri getBackupUri() {
        return backupUri;
    }

    public Uri getNewBackupUri() {
        return newBackupUri;
    }
}
