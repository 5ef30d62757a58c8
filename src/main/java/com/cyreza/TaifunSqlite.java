/*
 * An App Inventor non-visible component that keeps one SQLite database file open, runs SQL text
 * against it, and copies that file in from assets or external storage, or out to external storage.
 * The constructor opens the database through OpenDatabase. Execute sends statements beginning with
 * SELECT to Select, which returns comma-separated text, and sends everything else to Other. Import
 * overwrites the file and then closes and reopens the handle, while Export copies the file out.
 * The db handle is shared by every method and is closed in onDestroy. Under the Companion
 * (ReplForm), file paths move to AppInventor folders on external storage.
 */
package com.cyreza;

import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.google.appinventor.components.annotations.DesignerComponent;
import com.google.appinventor.components.annotations.DesignerProperty;
import com.google.appinventor.components.annotations.SimpleEvent;
import com.google.appinventor.components.annotations.SimpleFunction;
import com.google.appinventor.components.annotations.SimpleObject;
import com.google.appinventor.components.annotations.SimpleProperty;
import com.google.appinventor.components.annotations.UsesPermissions;
import com.google.appinventor.components.runtime.AndroidNonvisibleComponent;
import com.google.appinventor.components.runtime.Component;
import com.google.appinventor.components.runtime.ComponentContainer;
import com.google.appinventor.components.runtime.OnDestroyListener;
import com.google.appinventor.components.runtime.ReplForm;

import java.io.File;

@DesignerComponent(
	version = TaifunSqlite.VERSION,
	nonVisible = true,
	category = com.google.appinventor.components.common.ComponentCategory.EXTENSION,
	iconName = "https://sqlite-extension.example/images/icon16.png",
	description = "SQlite database extension. Version 1i as of 2018-08-21 for App Inventor version nb170 and Companion version 2.47.",
	helpUrl = "https://sqlite-extension.example/sqlite.php")
@SimpleObject(external = true)
@UsesPermissions(permissionNames = "android.permission.WRITE_EXTERNAL_STORAGE, android.permission.READ_EXTERNAL_STORAGE")

public class  TaifunSqlite extends AndroidNonvisibleComponent implements Component, OnDestroyListener {
    /**
     * Serves both as the designer component version and as the database user version set in
     * OpenDatabase.
     */
    public static final int VERSION = 1;
	private static final String LOG_TAG = "TaifunSqlite";
	private static final String DB_NAME = "TaifunSqlite.db";
	private final android.app.Activity activity;
	private android.database.sqlite.SQLiteDatabase db;
	private boolean ignoreHeader;
	private boolean isRepl = false;
	private static android.content.Context context;
	private ComponentContainer container;

	public TaifunSqlite(ComponentContainer container) {
		super(container.$form());
		this.form.registerForOnDestroy(this);
		// isRepl and activity must be assigned before OpenDatabase runs, because AbsoluteFileName
		// reads both to choose the folder.
		if (this.form instanceof ReplForm) isRepl = true; 
		this.activity = container.$context();
		this.container=container;
    	this.context = container.$context();
		this.OpenDatabase();
	    Log.d(LOG_TAG, "TaifunSqlite created");
	}

	/**
	 * Opens the database file anew, so that no page of a file that Import replaced stays cached.
	 */
	private void OpenDatabase() {
   	    // DB_NAME has no leading slash, so AbsoluteFileName places it in the app files folder, or
   	    // in AppInventor/databases under external storage in the Companion.
   	    this.db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
  			this.AbsoluteFileName(DB_NAME), null);
        this.db.setVersion(VERSION);
        this.db.setLocale(java.util.Locale.getDefault());
		// With write-ahead logging off, committed data goes into the main file rather than a
		// separate -wal file, and the main file is the one Import and Export copy.
		this.db.disableWriteAheadLogging();
	}

	@SimpleProperty(
	    category = com.google.appinventor.components.annotations.PropertyCategory.BEHAVIOR,
	    description = "Whether the header row of a select statement should be ignored") 
  	public boolean IgnoreHeader() { return this.ignoreHeader; }

  	@DesignerProperty(defaultValue = "false", editorType = "boolean")
	@SimpleProperty
 	public void IgnoreHeader(boolean bool) { this.ignoreHeader = bool; }
	  
	@SimpleFunction(
		description = "Execute query in SQlite database.")
	public String Execute(String sql) {
		// Only the leading characters are compared after upper-casing with Locale.US, so "select"
		// also matches, while a statement with leading spaces goes to Other.
		if ((sql.toUpperCase(java.util.Locale.US)).startsWith("SELECT")) {
			Log.d(LOG_TAG, "select");
			return this.Select(sql); // Select Statement
		} else {
			Log.d(LOG_TAG, "other");
			return this.Other(sql); // Other Statement
		}
	}

	@SimpleFunction(
	    description = "Import database.")
	public void Import(String fileName) {
		// A "//" prefix names an APK asset. In the Companion this branch is skipped, and Prepare
		// maps "//" to the AppInventor/assets folder on external storage instead.
		if (fileName.startsWith("//") && !isRepl) {
			fileName = fileName.substring(2);
			Log.d(LOG_TAG, "importing from assets: "+fileName);
			try {
				this.CopyDataBase(fileName);
				Log.d(LOG_TAG, "success");
			} catch (java.io.IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
				this.ErrorOccurred(e.getMessage());				
			}			
		} else {
			fileName = this.Prepare(fileName);
			Log.d(LOG_TAG, "importing from " + fileName);
  			this.CopyFile(fileName, this.AbsoluteFileName(DB_NAME));
		}
		// This also runs when copying failed, so the handle is reopened on whatever file now sits
		// at the database path.
		this.db.close();
		this.OpenDatabase();
	}
    
	@SimpleFunction(
	    description = "Export database.")
	public void Export(String fileName) {
		// Assets are read-only inside the APK, so a "//" target is rejected in both modes.
		if (fileName.startsWith("//")) {
			Log.e(LOG_TAG, "Sorry, can't export to assets.");
			this.ErrorOccurred("Sorry, can't export to assets.");				
		} else {
			fileName = this.Prepare(fileName);
			Log.d(LOG_TAG, "exporting to " + fileName);
	  		this.CopyFile(this.AbsoluteFileName(DB_NAME), fileName);  		
		}
	}

	@SimpleEvent(
		description = "Return error message (only for Import and Export methods).")
	public void ErrorOccurred(String message) {
		com.google.appinventor.components.runtime.EventDispatcher.dispatchEvent(this, "ErrorOccurred", message);
	}

	/**
	 * Turns a user file name into a full path and creates its parent folders. For example,
	 * "backup/my.db" becomes the external storage root plus "/backup/my.db". "/backup/my.db" gets
	 * the same prefix unless it already starts with the storage root, in which case it is kept as
	 * is.
	 */
	private String Prepare(String fileName) {
        File sd = Environment.getExternalStorageDirectory();
        String completeFileName = fileName;
        if (fileName.startsWith("//")) {
			fileName = fileName.substring(2);
			if(isRepl) {
				completeFileName = Environment.getExternalStorageDirectory().getPath() + "/AppInventor/assets/" + fileName;
			} else {
				completeFileName = this.form.getAssets().toString() + File.separator+fileName;        		
			}
        } else if (fileName.startsWith("/")) {  
        	if (!fileName.startsWith(sd.toString()))
    			completeFileName = sd + fileName;        		
    	} else {
       		completeFileName = sd + File.separator+fileName;
        }
        Log.d(LOG_TAG, "completeFilename="+completeFileName);
  		File f = new File(completeFileName); 
  		File myFolder = f.getParentFile();
  		myFolder.mkdirs(); // create sub-folders
  		return completeFileName;
  	}

	/**
	 * Copies the whole file with one FileChannel.transferFrom starting at position 0. Any
	 * exception, including a missing source, is logged and raised as ErrorOccurred rather than
	 * thrown to the caller.
	 */
	private void CopyFile(String fileSource, String fileDestination) {
        java.io.FileInputStream srcStream = null;
        java.io.FileOutputStream dstStream = null;
		try {
            srcStream = new java.io.FileInputStream(fileSource);
            dstStream = new java.io.FileOutputStream(fileDestination);
            dstStream.getChannel().transferFrom(srcStream.getChannel(), 0, srcStream.getChannel().size());
			Log.d(LOG_TAG, "success");
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
			this.ErrorOccurred(ex.getMessage());
        } finally {
            // A stream is still null if opening failed; the resulting NullPointerException is
            // swallowed by the empty catch.
            try { srcStream.close(); } catch (Exception innerEx){};
            try { dstStream.close(); } catch (Exception innerEx){};
 		}
	}

	/**
	 * Streams the asset over the database path in 1024-byte chunks. An IOException from open, read
	 * or write propagates to Import, which reports it through ErrorOccurred.
	 */
	private void CopyDataBase(String fileName) throws java.io.IOException {
		java.io.InputStream myInput = this.form.getAssets().open(fileName);
		String outFileName = this.AbsoluteFileName(DB_NAME);
		java.io.OutputStream myOutput = new java.io.FileOutputStream(outFileName);
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		try { myOutput.flush(); } catch (Exception e) {};
		try { myOutput.close(); } catch (Exception e) {};
		try { myInput.close(); } catch (Exception e) {};
	}

	/**
	 * Builds CSV-like text with a header row of column names unless ignoreHeader is set. Example:
	 * columns a and b with one row (1, null) give "a,b\n1,", since the null adds only a separator
	 * and the final newline is removed.
	 */
	private String Select(String sql) {
		String strReturn = "";
		Cursor cursor = null;
		try {
			cursor = this.db.rawQuery(sql, null);
			int intColumns = cursor.getColumnNames().length;
			int i = 0;
			if (this.ignoreHeader == false) {
				for (i = 0; i < intColumns; i++) {
					strReturn += cursor.getColumnName(i) + ",";
				}
				strReturn = strReturn.substring(0, strReturn.length() - 1);
				strReturn += "\n";
			}
			while (cursor.moveToNext()) {
				for (i = 0; i < intColumns; i++) {
					if (cursor.getString(i) == null) {
						strReturn += ",";
					} else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
						strReturn += cursor.getDouble(i) + ",";
					} else {
						// A value containing a comma is wrapped in double quotes so it stays one
						// field.
						if (cursor.getString(i).contains(",")) {
							strReturn += "\"" + cursor.getString(i) + "\",";
						} else {
							strReturn += cursor.getString(i) + ",";
						}
					}
				}
				strReturn = strReturn.substring(0, strReturn.length() - 1);
				strReturn += "\n";
			}
			Log.d(LOG_TAG, "success: " + sql + "\r\n" + strReturn);			
			cursor.close();
			// Removes the last newline; with ignoreHeader true and no rows, the result is the
			// empty string.
			if(strReturn.length()>0) {
				strReturn = strReturn.substring(0, strReturn.length() - 1);
			}
		} catch (android.database.SQLException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
			if (cursor != null) cursor.close();
			strReturn = "ERROR: " + e.getMessage();
		}
		return strReturn;
	}

	/**
	 * Runs one non-query statement with execSQL and returns "done" on success or "ERROR: " plus
	 * the message on SQLException.
	 */
	private String Other(String sql) {
		try {
			this.db.execSQL(sql);
		} catch (android.database.SQLException e) {
			Log.e(LOG_TAG, e.getMessage(), e);
			e.printStackTrace();
			return "ERROR: " + e.getMessage();
		}
		Log.d(LOG_TAG, "success: " + sql);
		return "done";
	}

	/**
	 * A leading "/" is resolved under the external storage root. Otherwise the name goes into the
	 * app files folder, or in the Companion into <storage>/AppInventor/databases/, which is
	 * created if missing.
	 */
	private String AbsoluteFileName(String filename) {
		String result = "";
		if (filename.startsWith("/")) {
			result = Environment.getExternalStorageDirectory().getPath() + filename;
		} else {
			File dirPath = this.activity.getFilesDir();
			if (isRepl) {
				String path = Environment.getExternalStorageDirectory().getPath()+"/AppInventor/databases/";
				dirPath = new File(path);
				if (!dirPath.exists()) { dirPath.mkdirs(); }
			}
			result = dirPath.getPath() + "/" + filename;
		}
		return result;
	}

	/**
	 * Called because the constructor registered this component for the form's destroy
	 * notification; it releases the shared handle.
	 */
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		this.db.close();
	}
}
