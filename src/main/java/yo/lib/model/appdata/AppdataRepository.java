/*
 * Records how long an appdata file should be kept. The expiry time is formatted as a date-time
 * string and written to appdata_files by an AsyncTask, so callers return before the row is stored.
 */
package yo.lib.model.appdata;

import android.os.AsyncTask;

import rs.lib.AppLog;
import rs.lib.time.TimeUtils;

import yo.lib.model.database.OptionsDatabase;

public class AppdataRepository {
    public void markFileUsage(String filePath, long expirationAgeMs) {
        // Example: with LANDSCAPE_EXPIRATION_AGE_MS the expiry is now plus 604,800,000 ms.
        this.setFileExpirationGmt(filePath,  TimeUtils.getNow() +  expirationAgeMs);
    }

	public void setFileExpirationGmt(String filePath, long expirationGmt) {
        AppLog.log("AppdataRepository.setFileExpirationGmt(), filePath=" + filePath + ", gmt=" + TimeUtils.formatDateTime(expirationGmt));
		String string = TimeUtils.formatDateTime(expirationGmt);
		if (string == null) {
			throw new IllegalStateException("gmtString is null");
		}
        AppdataFileEntity entity = new AppdataFileEntity();
        entity.filePath = filePath;
        entity.expirationGmt = string;
        new InsertAsyncTask().execute(entity);
    }

	private static class InsertAsyncTask extends AsyncTask<AppdataFileEntity, Void, Void> {
			/**
			 * The DAO is fetched when the task is constructed, so OptionsDatabase.init must
			 * already have run or geti returns null and this throws.
			 */
			private AppdataDao myDao = OptionsDatabase.geti().appdataDao();

			InsertAsyncTask(){
			}

			@Override
			protected Void doInBackground(final AppdataFileEntity... params) {
					myDao.insert(params[0]);
					return null;
			}
	}

	/**
	 * The product 7*24*60*60*1000 = 604,800,000 is computed as int and fits within int range
	 * before widening to long.
	 */
	public static long LANDSCAPE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000; // a week
	public static long TEXTURE_EXPIRATION_AGE_MS = 7 * 24 * 60 * 60 * 1000; // a week
}
