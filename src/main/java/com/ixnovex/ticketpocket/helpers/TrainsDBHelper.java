/*
 * Gives access to a prebuilt trains database bundled as an asset. creatDataBase copies the asset
 * into the app's database path when no file exists there, then opens that file directly into
 * mTrainsDB, which every lookup uses. mTrainsDB starts null, so creatDataBase or openDataBase must
 * run before any query. Lookups return station and train names, and updateDateOfJourney fills a
 * midnight journey date with the train's arrival time at the source station.
 */
package com.ixnovex.ticketpocket.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnovex.common.utils.UtilsHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TrainsDBHelper extends SQLiteOpenHelper 
{
	private static final String DATABASE_NAME = "trains.db";
	/**
	 * onUpgrade is empty and the copy only happens when the file is missing, so raising this
	 * number does not replace an existing copy.
	 */
	private static final int DATABASE_NAME_VERSION = 25;
	private SQLiteDatabase mTrainsDB=null;
	private Context mContext = null;

	public TrainsDBHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_NAME_VERSION);
		mContext = context;
	}
	
	private final String getDatabaseFileName()
	{
		// The file that SQLiteOpenHelper uses for DATABASE_NAME.
		String databasePath = mContext.getDatabasePath(DATABASE_NAME).getPath();
		return databasePath;
	}
	
	public void creatDataBase()
	{
		boolean dbExist = UtilsHelper.isFileExists(getDatabaseFileName());
 
		if(!dbExist)
		{
			// Creates the databases directory before the bundled database is copied over
			this.getReadableDatabase();
        	// Closing releases the helper's handle before the copy overwrites the file.
        	this.close();
			try
			{
				// A failed copy is only logged, and openDataBase still runs afterwards.
				copyDataBase();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
	        }
		}
		else
		{
			Log.d("TrainsDBHelper", "Database already exist");
		}
		this.openDataBase();
    }

	private void copyDataBase() throws IOException
	{
		// Both streams are closed also when the copy fails.
		try (InputStream myInput = mContext.getAssets().open(DATABASE_NAME);
				OutputStream myOutput = new FileOutputStream(getDatabaseFileName()))
		{
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of the stream. A 2500-byte asset, for example, is written
			// as chunks of 1024, 1024 and 452 bytes.
			while ((length = myInput.read(buffer))>0)
			{
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
	}
	
	public void openDataBase() throws SQLiteException 
	{
		// NO_LOCALIZED_COLLATORS skips locale collator setup, so the copied file does not need an
		// android_metadata table.
		mTrainsDB = SQLiteDatabase.openDatabase(getDatabaseFileName(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
	}

	@Override
	public synchronized void close()
	{
		// Closes the directly opened database as well as any handle the superclass holds.
		if (mTrainsDB != null)
		{
			mTrainsDB.close();
		}
		super.close();
	}
	
	private String fetchStringInfo(String selectQuery, String[] selectionArgs, String field)
	{
	    Cursor c = mTrainsDB.rawQuery(selectQuery, selectionArgs);
	    String ret = null;
	    // Only the first matching row is read; no match returns null.
	    if (c != null && c.moveToFirst()) {
	        ret = c.getString(c.getColumnIndex(field));
	    }
	    if (c != null) c.close();
		return ret;
	}
	
	private int fetchIntInfo(String selectQuery, String[] selectionArgs, String field)
	{
	    Cursor c = mTrainsDB.rawQuery(selectQuery, selectionArgs);
	    int ret = 0;
	    // No match returns 0.
	    if (c != null && c.moveToFirst()) {
	        ret = c.getInt(c.getColumnIndex(field));
	    }
	    if (c != null) c.close();
		return ret;
	}
	
	public String getStationName(String stationCode)
	{
		String selectStationQuery = "SELECT stationName FROM station_table WHERE stationCode = ?;";
		return fetchStringInfo(selectStationQuery, new String[]{stationCode}, "stationName");
	}
	
	public String getTrainName(String trainNum)
	{
		String selectTrainQuery = "SELECT trainName FROM train_table WHERE trainNo = ?;";
		return fetchStringInfo(selectTrainQuery, new String[]{trainNum}, "trainName");
	}
	
	public boolean updateDateOfJourney(Date doj, String trainNum, String fromStationCode)
	{
		boolean updated = true;
		// Only a time of exactly 00:00, read in local time, counts as missing; any other time is
		// kept and the method returns true.
		if(doj.getMinutes()==0 && doj.getHours()==0)
		{
			String selectTrainQuery = "SELECT _id FROM train_table WHERE trainNo = ?;";
			int trainID = fetchIntInfo(selectTrainQuery, new String[]{trainNum}, "_id");
			
			String selectStationQuery = "SELECT _id FROM station_table WHERE stationCode = ?;";
			int stationID = fetchIntInfo(selectStationQuery, new String[]{fromStationCode}, "_id");
	
			// When either lookup above found no row, its ID is 0 and this query searches with 0.
			String selectTrainArrivalQuery = "SELECT arrival FROM route_table "+ 
					"WHERE stationId = "+stationID+ " And trainId = "+trainID+";";
			String trainArrival = fetchStringInfo(selectTrainArrivalQuery, null, "arrival");
			
			if(trainArrival != null)
			{
				// The H:m pattern accepts one- or two-digit fields. An arrival of "19:05", for
				// example, sets the journey to 19:05 on the same date.
				SimpleDateFormat sdf = new SimpleDateFormat("H:m");
				try {
					Date tmpDate = sdf.parse(trainArrival);
					doj.setHours(tmpDate.getHours());
					doj.setMinutes(tmpDate.getMinutes());
				} catch (ParseException e) {
					e.printStackTrace();
					updated=false;
				}
			}
			else
			{
				updated=false;
			}
		}
		return updated;
	}

}
