/*
 * Puts a prebuilt SQLite database from the app's assets into the app's databases directory and
 * copies it again when DB_VERSION rises. initialize() runs the steps in order: copy if the file is
 * missing, open through SQLiteOpenHelper so onUpgrade can flag a version change, delete and recopy
 * if flagged, then open and close. DB_PATH and DB_NAME are static, so the helper constructed most
 * recently sets them for every instance.
 */
package com.galvano.platform.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class SQLiteHelper extends SQLiteOpenHelper {

	private static final String TAG = JoypleUtil.GetClassTagName(SQLiteHelper.class);

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open of an older file, which
	 * triggers a fresh copy from the assets.
	 */
	private static int DB_VERSION = 8;
	private static String DB_PATH = "";
	private static String DB_NAME = "";

	private SQLiteDatabase mDataBase;
	private final Context mContext;

	private boolean isUpdated = false;

	public SQLiteHelper(Context context, String dbName) {
		super(context, dbName, null, DB_VERSION);

		// API 17 and later read the data directory from ApplicationInfo; older builds assume the
		// /data/data/<package> layout.
		if (Build.VERSION.SDK_INT >= 17)
			DB_PATH = context.getApplicationInfo().dataDir + "/databases/";
		else
			DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

		this.mContext = context;
		DB_NAME = dbName;
	}

	private void copyDataBase() {
		File file = new File(DB_PATH + DB_NAME);
		if (!file.exists()) {
			JoypleLogger.d(TAG + "createDatabase database create.");
			// Opening through the helper creates the databases directory and an empty file, which
			// the asset bytes then overwrite.
			getReadableDatabase();
			close();

			String outFileName = DB_PATH + DB_NAME;

			try (InputStream myInput = mContext.getAssets().open(DB_NAME);
				 OutputStream myOutput = new FileOutputStream(outFileName)) {
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();

			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				JoypleLogger.d(TAG + "copyDataBase " + "IOException:::" + sw.toString());
				// No empty or partial copy stays behind to be opened, and the next start copies the
				// asset again.
				file.delete();
				throw new SQLiteException("copyDataBase failed", e);
			}
		}
	}

	private boolean openDataBase() {
		String myPath = DB_PATH + DB_NAME;

		JoypleLogger.d(TAG + "openDataBase " + "DB path:::" + myPath);

		mDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

		return mDataBase != null ? true : false;
	}

	private void updateDataBase() {
		// This open compares the file's stored version with DB_VERSION and runs onUpgrade, which
		// sets isUpdated, when the stored one is lower.
		getReadableDatabase();
		close();

		if (isUpdated) {
			JoypleLogger.d(TAG + "createDatabase " + "database update.");

			File file = new File(DB_PATH + DB_NAME);

			if (file.exists()) {
				// The old file is removed so that copyDataBase finds nothing and copies the newer
				// asset.
				file.delete();
			}

			copyDataBase();
			isUpdated = false;
		}
	}

	/**
	 * Closes both the handle from openDataBase or rawQuery and the one the base helper keeps.
	 */
	public synchronized void close() {
		if (mDataBase != null)
			mDataBase.close();

		super.close();
	}

	public void initialize() {
		copyDataBase();
		updateDataBase();
		openDataBase();
		close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		JoypleLogger.d(TAG + " onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a rise in version sets the flag; the same or a lower version leaves the file as it
		// is.
		if (newVersion > oldVersion) {
			JoypleLogger.d(TAG + "dbChanged. " + "oldVersion : " + oldVersion + ", newVersion : " + newVersion);
			isUpdated = true;
		}
	}

	public Cursor rawQuery(String query, String[] args) {
		// Each query reopens through the helper, so it still works after initialize() has closed
		// everything; the caller closes the cursor.
		mDataBase = getReadableDatabase();
		return mDataBase.rawQuery(query, args);
	}
}
