/*
 * A content provider whose work is done in onCreate: it initializes WorkManager with the
 * configuration built by createWorkConfiguration, which sets a minimum logging level. query,
 * getType and insert return null, and delete and update return 0.
 */
package yo.host.worker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.work.Configuration;
import androidx.work.WorkManager;

@Deprecated
public class WorkManagerInitProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // initializes WorkManager with the custom configuration
        if (getContext() != null) {
            WorkManager.initialize(getContext(), createWorkConfiguration());
        }
        // Returns true even when there was no context and WorkManager was not initialized.
        return true;
    }

    /**
     * Builds a new Configuration on each call.
     */
    public synchronized static Configuration createWorkConfiguration() {
        return new Configuration.Builder()
                .setMinimumLoggingLevel(4)
                .build();
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
