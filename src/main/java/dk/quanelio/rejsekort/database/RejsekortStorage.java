/*
 * Stores card data, each card's activity history and saved checkout locations in one SQLite
 * database, and converts rows to and from item objects. Callers share one helper obtained from
 * getInstance, and every query goes through getDb, which opens the writable database once and
 * reuses it, so the first call may run onCreate or onUpgrade. History start and end times are
 * stored as Unix epoch seconds. Most statistics queries group them by local calendar date using
 * SQLite date functions and return open cursors that the caller must close. Card rows are matched
 * by public card number when written, and history rows point to their card through carddataid.
 */
package dk.quanelio.rejsekort.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;

public class RejsekortStorage extends SQLiteOpenHelper {

	/**
	 * Log tag derived from the class name, so it follows a rename.
	 */
	private final static String TAG = RejsekortStorage.class.getSimpleName();

    // Database Version
    private static final int DATABASE_VERSION = 13;

    // Database Name
    private static final String DATABASE_NAME = "REJSEKORT";
    
	// Database instance
    private SQLiteDatabase db = null;

	/**
	 * Process-wide single helper, created lazily by getInstance and cleared by closeInstance.
	 */
	private static RejsekortStorage sInstance;

	/**
	 * Breadcrumb logger used to record schema creation, upgrades and card writes.
	 */
	private FirebaseCrashlytics crashlytics;

	/**
	 * Formats as date then 24-hour time, e.g. "20240315 14:05"; the kk pattern counts hours 1 to
	 * 24, so midnight prints as 24:00 rather than 00:00.
	 */
	public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat( "yyyyMMdd kk:mm" );


	/**
	 * Private so instances only come from getInstance; passes the current schema version so
	 * SQLiteOpenHelper compares it with the stored one and calls onCreate, onUpgrade or
	 * onDowngrade on first open.
	 */
	private RejsekortStorage(Context context) {
	    super(context, DATABASE_NAME, null, DATABASE_VERSION);

		crashlytics = FirebaseCrashlytics.getInstance();
		crashlytics.log("Loaded database, version " + DATABASE_VERSION);
	}
	
	/**
	 * Uses the application context so the shared helper never holds on to an activity; not
	 * synchronized, so callers are expected to reach it from one thread.
	 */
	public static RejsekortStorage getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RejsekortStorage(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Closes the helper and drops the reference, so the next getInstance builds a fresh helper;
	 * the cached db handle goes with the old instance.
	 */
	public static void closeInstance(Context ctx) {
		if(sInstance != null) {
			sInstance.close();
			sInstance = null;
		}
	}

    // Creating Tables
	@Override
    public void onCreate(SQLiteDatabase db) {

		// A fresh install gets all three tables at the current schema here, so none of the
		// onUpgrade steps run for it; the CREATE strings must therefore already contain every
		// column the migrations add.
		db.execSQL(ACTIVITYHISTORY_TABLE_CREATE);
		db.execSQL(CARDDATA_TABLE_CREATE);
		db.execSQL(CHECKOUT_TABLE_CREATE);

		crashlytics.log("Created a new sqlite database");
    }
 
    // Upgrading database
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	crashlytics.log("Wanted to upgrade from version " + oldVersion + " to " + newVersion);
		// Cases have no break, so control falls through from the stored version to the end,
		// applying every later migration in order; e.g. oldVersion 9 runs the 10_x, 11_1, 12_1 and
		// 13_x statements. A new version needs a new case placed before the final break.
		switch (oldVersion) {
			case 1:
				db.execSQL(SQL_UPDATE_ACTIVITYTYPES);

			case 2:
				db.execSQL(SQL_UPDATE_VERSION_3_1);
				db.execSQL(SQL_UPDATE_VERSION_3_2);
				db.execSQL(SQL_UPDATE_VERSION_3_3);
				db.execSQL(SQL_UPDATE_VERSION_3_4);
				db.execSQL(SQL_UPDATE_VERSION_3_5);
				db.execSQL(SQL_UPDATE_VERSION_3_6);

			case 3:
				db.execSQL(SQL_UPDATE_VERSION_4_1);
				db.execSQL(SQL_UPDATE_VERSION_4_2);
				db.execSQL(SQL_UPDATE_VERSION_4_3);

			case 4:
				db.execSQL(SQL_UPDATE_VERSION_5_1);
				db.execSQL(SQL_UPDATE_VERSION_5_2);
				db.execSQL(SQL_UPDATE_VERSION_5_3);
				db.execSQL(SQL_UPDATE_VERSION_5_4);
				db.execSQL(SQL_UPDATE_VERSION_5_5);

			case 5:
				// A database at version 5 has no CHECKOUT table yet, so it is created here with
				// the current definition, which already includes the columns that version 7 adds.
				db.execSQL(CHECKOUT_TABLE_CREATE);

			case 6:
				// Coming from version 5, the table just created already has notifytype and
				// locationid, so these ALTERs fail with a duplicate column error; catching it lets
				// the fall-through continue to the later steps.
				try {
					db.execSQL(SQL_UPDATE_VERSION_7_1);
					db.execSQL(SQL_UPDATE_VERSION_7_2);
				} catch (SQLiteException e) {
					Log.i(TAG,"Exception on upgrade. Can be ingored: " + e.getMessage());
				}

			case 7:
				db.execSQL(SQL_UPDATE_VERSION_8_1);


			case 8:
				db.execSQL(SQL_UPDATE_VERSION_9_1);
				db.execSQL(SQL_UPDATE_VERSION_9_2);
				db.execSQL(SQL_UPDATE_VERSION_9_3);

			case 9:
				db.execSQL(SQL_UPDATE_VERSION_10_1);
				db.execSQL(SQL_UPDATE_VERSION_10_2);
				db.execSQL(SQL_UPDATE_VERSION_10_3);
				db.execSQL(SQL_UPDATE_VERSION_10_4);
				db.execSQL(SQL_UPDATE_VERSION_10_5);
				db.execSQL(SQL_UPDATE_VERSION_10_6);
				db.execSQL(SQL_UPDATE_VERSION_10_7);
				db.execSQL(SQL_UPDATE_VERSION_10_8);

			case 10:
				db.execSQL(SQL_UPDATE_VERSION_11_1);

			case 11:
				try {
					db.execSQL(SQL_UPDATE_VERSION_12_1);
				} catch (SQLiteException sqle) {
					//Dont do anything cause it might already be added
				}

			// Last migration step; the break stops execution before anything beyond version 13.
			case 12:
				db.execSQL(SQL_UPDATE_VERSION_13_1);
				db.execSQL(SQL_UPDATE_VERSION_13_2);
				break;
		}
    }

	/**
	 * SQLiteOpenHelper's default onDowngrade throws, so this empty override lets an older build
	 * open a newer database and keep its schema as it is.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//Do nothing
	}

	/**
	 * Opens the writable database on first use and caches it in the field, so all later calls
	 * share one handle until the helper is closed.
	 */
	private SQLiteDatabase getDb() {
		if (db == null) {
			db = this.getWritableDatabase();
		}
		return db;
	}

////////////////
//ActivityHistoryItem
	private static final String ACTIVITYHISTORY_TABLE_NAME = "ACTIVITYHISTORY";
	/**
	 * startdate and enddate hold epoch seconds, which the queries below decode with 'unixepoch';
	 * price sign distinguishes travel (negative), reload (positive) and message (zero or null)
	 * rows.
	 */
	private static final String ACTIVITYHISTORY_TABLE_CREATE =
			"CREATE TABLE " + ACTIVITYHISTORY_TABLE_NAME + " (" + 
					"_id integer primary key autoincrement, " +
					"carddataid INTEGER, " +
					"startdate INTEGER, " +
			        "startdate_notime TEXT, " +
					"startplace TEXT, " +
					"enddate INTEGER, " +
					"endplace TEXT, " +
					"price INTEGER, " +
					"activitytype TEXT);";

	/**
	 * Migration from version 1: history rows with no end date are reclassified as messages.
	 */
	private final static String SQL_UPDATE_ACTIVITYTYPES = "update activityhistory set activitytype = 'MESSAGE' where enddate is null and carddataid = ?;";

	/**
	 * The %s is filled with OR clauses built from the selected activity types; the leading 1=2 is
	 * always false, so with no types selected nothing matches. Each row is one local calendar day
	 * for the card, with its smallest id, summed price and earliest start, newest day first.
	 */
	private final static String SQL_GROUP_HEADERS = "select min(_id) as _id, sum(price) as amount, min(startdate) as startdate, date(startdate, 'unixepoch', 'localtime') as groupdate from activityhistory " +
			"where carddataid = ? AND (1=2 %s)" +
			"group by date(startdate, 'unixepoch', 'localtime') order by startdate desc;";

	/**
	 * Total travel time in seconds, since both columns are epoch seconds; rows with no end are
	 * excluded so a missing checkout does not add a null.
	 */
	private final static String SQL_STATS_SUM_TIMESPENT_INALL = "select sum(enddate-startdate) from activityhistory where enddate is not null and carddataid = ?;";
	/**
	 * One row with the card's earliest and latest start time; the card id is bound twice, once for
	 * each subquery.
	 */
	private final static String SQL_STATS_FIRST_AND_LATEST = "select (select min(startdate) from activityhistory where carddataid = ?) as startdate, (select max(startdate) from activityhistory where carddataid = ?) as enddate;";
	/**
	 * Only negative prices are summed, so the result is zero or negative; e.g. -24 and -12 give
	 * -36.
	 */
	private final static String SQL_STATS_SUM_EXPENCES = "select sum(price) from activityhistory where price < 0 and carddataid = ?;";
	/**
	 * Compares the local start date with one calendar month before today, not exactly 30 days;
	 * 'now' is evaluated in UTC while startdate is converted to local time.
	 */
	private final static String SQL_STATS_SUM_EXPENCES_LATEST_30_DAYS = "select sum(price) from activityhistory where price < 0 and carddataid = ? and date(startdate, 'unixepoch', 'localtime') > date('now','-1 month');";
	private final static String SQL_STATS_COUNT_EXPENCES = "select count(price) from activityhistory where price < 0 and carddataid = ?;";
	private final static String SQL_STATS_COUNT_EXPENCES_LATEST_30_DAYS = "select count(price) from activityhistory where price < 0 and carddataid = ? and date(startdate, 'unixepoch', 'localtime') > date('now','-1 month');";
	/**
	 * Both endplace texts are treated as a missing checkout; max() gives NULL when no row matches.
	 */
	private final static String SQL_STATS_LATEST_CHECKOUT_MISSING = "select max(startdate) from activityhistory where (endplace = 'Check ud mangler' or endplace = 'Ukendt sted') and carddataid = ?;";
	private final static String SQL_STATS_COUNT_CHECKOUT_MISSING = "select count(price) from activityhistory where (endplace = 'Check ud mangler' or endplace = 'Ukendt sted') and carddataid = ?;";
	/**
	 * Unlike the plain count, only 'Check ud mangler' rows count here, and only those whose local
	 * start date is at least one day before today.
	 */
	private final static String SQL_STATS_COUNT_CHECKOUT_MISSING_FOR_FACEBOOK = "select count(price) from activityhistory where endplace = 'Check ud mangler' and carddataid = ? and date(startdate, 'unixepoch', 'localtime') <= date('now','-1 day');";
	/**
	 * Start times of every reload (positive price) for a card, newest first; there is no LIMIT, so
	 * it returns all of them.
	 */
	private final static String SQL_STATS_LATEST_RELOAD = "select startdate from activityhistory where price > 0 and carddataid = ? order by startdate desc";


	/**
	 * Sums positive prices per month across all cards, since there is no carddataid filter; the
	 * label looks like "03 2024", which sorts by month before year.
	 */
	private final static String SQL_GROUP_MONTH_HEADERS = "select sum(price), strftime('%m %Y', date(startdate, 'unixepoch', 'localtime')) from activityhistory where price > 0 group by strftime('%m %Y', date(startdate, 'unixepoch', 'localtime'));";

	/**
	 * Weekday buckets use %w, where 0 is Sunday and 6 is Saturday; days with no travel have no
	 * row.
	 */
	private final static String SQL_GROUP_WEEKDAY_TIME = "select sum(enddate-startdate), strftime('%w', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%w', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_WEEKDAY_EXPENSES = "select sum(price), strftime('%w', date(startdate, 'unixepoch', 'localtime')) from activityhistory where price < 0 and carddataid = ? group by strftime('%w', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_WEEKDAY_COUNT = "select count(*), strftime('%w', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%w', date(startdate, 'unixepoch', 'localtime'));";

	/**
	 * The day label has the form "202403-15", year and month joined and then the day after a dash.
	 */
	private final static String SQL_GROUP_DAY_TIME = "select sum(enddate-startdate), strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_DAY_EXPENSES = "select sum(price), strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime')) from activityhistory where price < 0 and carddataid = ? group by strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_DAY_COUNT = "select count(*), strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%Y%m-%d', date(startdate, 'unixepoch', 'localtime'));";

	/**
	 * The week label is year, dash and a shifted %W week number: 1 minus the %W of 4 January is
	 * added, so a year whose 4 January falls in %W week 0 has every week bumped by one, e.g. %W 10
	 * becomes "2024-11". Grouping uses the raw year-%W pair, which maps one-to-one to that label
	 * within a year.
	 */
	private final static String SQL_GROUP_WEEK_COUNT = "select count(*), (strftime('%Y', date(startdate, 'unixepoch', 'localtime'))) || '-' || (strftime('%W', date(startdate, 'unixepoch', 'localtime')) + (1 - strftime('%W', strftime('%Y', date(startdate, 'unixepoch', 'localtime')) || '-01-04'))) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%Y-%W', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_WEEK_EXPENSES = "select sum(price), (strftime('%Y', date(startdate, 'unixepoch', 'localtime'))) || '-' || (strftime('%W', date(startdate, 'unixepoch', 'localtime')) + (1 - strftime('%W', strftime('%Y', date(startdate, 'unixepoch', 'localtime')) || '-01-04'))) from activityhistory where price < 0 and carddataid = ? group by strftime('%Y-%W', date(startdate, 'unixepoch', 'localtime'));";
	/**
	 * Same week label as the count and expense queries, but the grouping expression repeats the
	 * computed label instead of the raw year-%W pair.
	 */
	private final static String SQL_GROUP_WEEK_TIME = "select sum(enddate-startdate),  (strftime('%Y', date(startdate, 'unixepoch', 'localtime'))) || '-' || (strftime('%W', date(startdate, 'unixepoch', 'localtime')) + (1 - strftime('%W', strftime('%Y', date(startdate, 'unixepoch', 'localtime')) || '-01-04'))) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by (strftime('%Y', date(startdate, 'unixepoch', 'localtime'))) || '-' || (strftime('%W', date(startdate, 'unixepoch', 'localtime')) + (1 - strftime('%W', strftime('%Y', date(startdate, 'unixepoch', 'localtime')) || '-01-04')));";

	/**
	 * Month label has the form "2024-03", which sorts chronologically as text.
	 */
	private final static String SQL_GROUP_MONTH_COUNT = "select count(*), strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_MONTH_EXPENSES = "select sum(price), strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime')) from activityhistory where price < 0 and carddataid = ? group by strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime'));";
	private final static String SQL_GROUP_MONTH_TIME = "select sum(enddate-startdate), strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime')) from activityhistory where activitytype = 'TRAVEL' and carddataid = ? group by strftime('%Y-%m', date(startdate, 'unixepoch', 'localtime'));";


	/**
	 * Returns the new row id from insert, or -1 if the insert failed.
	 */
	public long addActivityHistoryItem(ActivityHistoryItem item) {
		ContentValues values = toContentValues(item);
		return (getDb().insert(ACTIVITYHISTORY_TABLE_NAME, null, values));
	}

	/**
	 * Leaves out _id, so an insert gets an autoincrement id and an update keeps the row's existing
	 * id; the capacity argument is only an initial size hint.
	 */
	private final ContentValues toContentValues(ActivityHistoryItem item) {
		ContentValues values = new ContentValues(3);
		values.put("carddataid", item.getCarddataId());
		values.put("activitytype", item.getActivityType());
		values.put("enddate", item.getEndDate());
		values.put("endplace", item.getEndPlace());
		values.put("price", item.getPrice());
		values.put("startdate", item.getStartDate());
		values.put("startplace", item.getStartPlace());
		values.put("startdate_notime", item.getStartDateNoTime());
		return values;
	}

	/**
	 * Matches on the item's own id, which must be set; returns true when at least one row changed.
	 */
	public boolean updateActivityHistoryItem(ActivityHistoryItem item) {
		Log.d(TAG, "Updating activity record in db to " + item);
		ContentValues values = toContentValues(item);
		return getDb().update(ACTIVITYHISTORY_TABLE_NAME, values, "_id=" + item.getId(), null) > 0; 
    }
	
	/**
	 * limit goes straight into the SQL LIMIT clause, e.g. "20"; null means no limit. The caller
	 * owns the returned cursor.
	 */
	public Cursor getActivityHistoryItems(String limit, long carddataid) {
		return ( getDb().query(	false, ACTIVITYHISTORY_TABLE_NAME, 
				null, 
				"carddataid = ?", new String[]{String.valueOf(carddataid)}, null, null, "startdate desc", limit));
	}
	
	/**
	 * Reads history for every card, newest first, and closes the cursor after copying rows into
	 * items.
	 */
	public List<ActivityHistoryItem> getActivityHistoryItems(String limit) {
		List<ActivityHistoryItem> list = new ArrayList<ActivityHistoryItem>();
		Cursor cursor = getDb().query(	false, ACTIVITYHISTORY_TABLE_NAME, 
				null, 
				null, null, null, null, "startdate desc", limit);
		while (cursor.moveToNext()) {
			list.add(toActivityHistoryItem(cursor));
		}
		cursor.close();
		return list;
	}

	/**
	 * The type set decides which price ranges are included; see buildWhereForActivityTypeHistory.
	 */
	public Cursor getActivityHistoryHeaders(long carddataid, EnumSet<ActivityHistoryItem.ActivityType> activityTypes) {
		return getDb().rawQuery( String.format(SQL_GROUP_HEADERS, buildWhereForActivityTypeHistory(activityTypes)),
				new String[] { String.valueOf(carddataid)}	);
	}

	public Cursor getFirstAndLatestTravelDate(long carddataid) {
		return getDb().rawQuery(SQL_STATS_FIRST_AND_LATEST, new String[] { String.valueOf(carddataid), String.valueOf(carddataid)}	);
	}

	/**
	 * An empty match makes SUM return NULL, which this method reports as 0, so "no travels" and
	 * "free travels" look the same.
	 */
	public int getSumOfTravelsPrices(long carddataid) {
		int sum = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_SUM_EXPENCES, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			sum = cursor.getInt(0);
		}
		cursor.close();
		return sum;
	}

	public int getSumOfTravelsPricesLatest30Days(long carddataid) {
		int sum = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_SUM_EXPENCES_LATEST_30_DAYS, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			sum = cursor.getInt(0);
		}
		cursor.close();
		return sum;
	}

	public int getCountOfTravels(long carddataid) {
		int count = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_COUNT_EXPENCES, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	public int getCountOfTravelsLatest30Days(long carddataid) {
		int count = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_COUNT_EXPENCES_LATEST_30_DAYS, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * MAX over no rows is NULL and reads as 0, which is treated as "none" so the method returns
	 * null instead of a 1970 date.
	 */
	public Date getLatestCheckoutMissing(long carddataid) {
		Date latestDate = null;
		Cursor cursor = getDb().rawQuery(SQL_STATS_LATEST_CHECKOUT_MISSING, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			long latestDateDb = cursor.getLong(0);
			if(latestDateDb != 0) {
				latestDate = toDate(latestDateDb);
			}
		}
		cursor.close();
		return latestDate;
	}

	public int getCountOfCheckoutMissing(long carddataid) {
		int count = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_COUNT_CHECKOUT_MISSING, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	public int getCountOfCheckoutMissingForFacebook(long carddataid) {
		int count = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_COUNT_CHECKOUT_MISSING_FOR_FACEBOOK, new String[] { String.valueOf(carddataid)} );
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Returns seconds; stored in an int, so a very large total would need a long.
	 */
	public int getSumOfTimeSpentTravels(long carddataid) {
		int sum = 0;
		Cursor cursor = getDb().rawQuery(SQL_STATS_SUM_TIMESPENT_INALL,
				new String[]{String.valueOf(carddataid)});
		if (cursor.moveToFirst()) {
			sum = cursor.getInt(0);
		}
		cursor.close();
		return sum;
	}

	/**
	 * Returns an open cursor over reload start times; the caller must close it.
	 */
	public Cursor getAllReloads(long carddateid) {
		return getDb().rawQuery(SQL_STATS_LATEST_RELOAD, new String[] { String.valueOf(carddateid)});
	}
	public Cursor getStatsExpensesWeekdays(long carddateid) {
		return (getDb().rawQuery(SQL_GROUP_WEEKDAY_EXPENSES, new String[] { String.valueOf(carddateid) })	);
	}

	public Cursor getStatsExpensesPerDay(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_DAY_EXPENSES, new String[] { String.valueOf(carddateid)	}	);
	}

	public Cursor getStatsExpensesPerWeek(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_WEEK_EXPENSES, new String[] { String.valueOf(carddateid)}	);
	}

	public Cursor getStatsExpensesPerMonth(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_MONTH_EXPENSES, new String[] { String.valueOf(carddateid)}	);
	}


	public Cursor getStatsTimeWeekdays(long carddateid) {
		return (	getDb().rawQuery(SQL_GROUP_WEEKDAY_TIME, new String[] { String.valueOf(carddateid)}	)	);
	}

	public Cursor getStatsTimePerDay(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_DAY_TIME, new String[] { String.valueOf(carddateid)	}	);
	}

	public Cursor getStatsTimePerWeek(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_WEEK_TIME, new String[] { String.valueOf(carddateid)}	);
	}

	public Cursor getStatsTimePerMonth(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_MONTH_TIME, new String[] { String.valueOf(carddateid)}	);
	}

	public Cursor getStatsCountWeekdays(long carddateid) {
		return (	getDb().rawQuery(SQL_GROUP_WEEKDAY_COUNT, new String[] { String.valueOf(carddateid)}	)	);
	}

	public Cursor getStatsCountPerDay(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_DAY_COUNT, new String[] { String.valueOf(carddateid)	}	);
	}

	public Cursor getStatsCountPerWeek(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_WEEK_COUNT, new String[] { String.valueOf(carddateid)}	);
	}

	public Cursor getStatsCountPerMonth(long carddateid) {
		return getDb().rawQuery(SQL_GROUP_MONTH_COUNT, new String[] { String.valueOf(carddateid)}	);
	}

	/**
	 * A null date gives a null cursor instead of a query, so callers must check for it.
	 */
	public Cursor getActivityHistoryItemsForDay(Date date, long carddataid, EnumSet<ActivityHistoryItem.ActivityType> activityTypes) {
		if (date == null) {
			return (null);
		}
		
		// The window runs from the start of the given day to the start of the next day; the end is
		// exclusive because the query uses startdate < end.
		int startEpoc = getStartTimeEpoc(date);
		int endEpoc = getEndTimeEpoc(startEpoc);
		
		// The type filter is wrapped in "(1=2 ...)" so its OR clauses cannot widen the startdate
		// and carddataid conditions; the closing parenthesis is appended on the next line.
		String sqlEnd = "startdate >= ? AND startdate < ? AND carddataid = ? AND (1=2 " + buildWhereForActivityTypeHistory(activityTypes);
		sqlEnd = sqlEnd + ")";
		
		return ( getDb().query(	false, ACTIVITYHISTORY_TABLE_NAME, 
				null, 
				sqlEnd, new String[]{Long.toString(startEpoc), Integer.toString(endEpoc), String.valueOf(carddataid)}, null, null, "startdate asc", null) );
	}

	/**
	 * Adds one calendar day and then clears hour and minute; e.g. a start at 00:00 on the 15th
	 * gives 00:00 on the 16th. Using the calendar instead of adding 86400 seconds keeps days right
	 * across daylight saving changes.
	 */
	private int getEndTimeEpoc(int start) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(start*1000L);
		gc.add(Calendar.DATE, 1);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		
		Long end = gc.getTimeInMillis() / 1000L;
		Log.d(TAG, "End time for history is " + new Date(end * 1000L).toString());
		return end.intValue();
	}
	
	/**
	 * Clears hour and minute only, so any seconds and milliseconds in the given date carry into
	 * the result.
	 */
	private int getStartTimeEpoc(Date date) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		gc.set(Calendar.HOUR_OF_DAY, 0);
		gc.set(Calendar.MINUTE, 0);
		Long start = gc.getTimeInMillis() / 1000L;
		Log.d(TAG, "Start time for history is " + new Date(start * 1000L));
		return start.intValue();
	}

	/**
	 * Classifies rows by price sign, not by the activitytype column: MESSAGE is zero or null,
	 * RELOAD positive, TRAVEL negative. Each fragment starts with OR, so it must follow a false
	 * seed such as 1=2; e.g. {RELOAD, TRAVEL} gives "OR price > 0 OR price < 0 ". A null set
	 * throws NullPointerException.
	 */
	protected String buildWhereForActivityTypeHistory(EnumSet<ActivityHistoryItem.ActivityType> activityTypes) {
		String s = "";
		if (activityTypes.contains(ActivityHistoryItem.ActivityType.MESSAGE)) {
			s = s + "OR price = 0 OR price IS NULL ";
		}
		if (activityTypes.contains(ActivityHistoryItem.ActivityType.RELOAD)) {
			s = s + "OR price > 0 ";
		}
		if (activityTypes.contains(ActivityHistoryItem.ActivityType.TRAVEL)) {
			s = s + "OR price < 0 ";
		}
		return s;
	}

	/**
	 * Filters on the stored activitytype value 'TRAVEL', unlike the price-based filters above.
	 */
	public Cursor getTravelsNewestFirst(long carddataid) {
		return getDb().query(	false, ACTIVITYHISTORY_TABLE_NAME, 
				null, 
				"activitytype = ? and carddataid = ?", new String[]{"TRAVEL", String.valueOf(carddataid)}, null, null, "startdate desc", null);
		
	}

	public void deleteActivityHistoryItem(long id) {
		getDb().delete(ACTIVITYHISTORY_TABLE_NAME, "_id = ?", new String[]{String.valueOf(id)});
	}

	/**
	 * Deletes every history row of the card that starts at or after latestfrom, in epoch seconds.
	 */
	public void deleteActivityHistoryItems(long carddataId, long latestfrom) {
		int deleted = getDb().delete(ACTIVITYHISTORY_TABLE_NAME, "carddataid = ? and startdate >= ?", new String[]{ String.valueOf(carddataId), String.valueOf(latestfrom)});
		Log.d(TAG,"Deleted " + deleted + " from activityhistory");
	}

	/**
	 * Assumes the row exists, because the cursor is read right after moveToFirst without checking
	 * its result.
	 */
	public ActivityHistoryItem getActivityHistoryItem(long id) {
		Cursor cursor = getDb().query(
				ACTIVITYHISTORY_TABLE_NAME, 
				null, //projection 
				"_id = ?", 
				new String[]{String.valueOf(id)}, 
				null, null, null, null);
		Log.i(TAG,"Cursor count "+Arrays.asList(cursor.getColumnNames()).toString());
		cursor.moveToFirst();
		ActivityHistoryItem item = toActivityHistoryItem(cursor);
		cursor.close();
		return item;
	}
	
	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is absent from the cursor,
	 * so the cursor must include every column read here. Price is read as text and
	 * startdate_notime is not read.
	 */
	public static ActivityHistoryItem toActivityHistoryItem(Cursor cursor) {
		ActivityHistoryItem activityHistoryItem = new ActivityHistoryItem();
		activityHistoryItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		activityHistoryItem.setCarddataId(cursor.getLong(cursor.getColumnIndexOrThrow("carddataid")));
		activityHistoryItem.setActivityType(cursor.getString(cursor.getColumnIndexOrThrow("activitytype")));
		activityHistoryItem.setEndDate(cursor.getLong(cursor.getColumnIndexOrThrow("enddate")));
		activityHistoryItem.setEndPlace(cursor.getString(cursor.getColumnIndexOrThrow("endplace")));
		activityHistoryItem.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow("startdate")));
		activityHistoryItem.setStartPlace(cursor.getString(cursor.getColumnIndexOrThrow("startplace")));
		activityHistoryItem.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("price")));
		return activityHistoryItem;
	}

////////////////////
//CardData	
	private static final String CARDDATA_TABLE_NAME = "CARDDATA";


	/**
	 * Migration to version 3 adds identifying columns to carddata and indexes the card-number
	 * lookup and the history-to-card join.
	 */
	private final static String SQL_UPDATE_VERSION_3_1 = "alter table carddata add publiccardno TEXT;";
	private final static String SQL_UPDATE_VERSION_3_2 = "alter table carddata add cardelectronicno TEXT;";
	private final static String SQL_UPDATE_VERSION_3_3 = "alter table carddata add cardtype TEXT;";
	private final static String SQL_UPDATE_VERSION_3_4 = "alter table carddata add cardname TEXT;";
	private final static String SQL_UPDATE_VERSION_3_5 = String.format("create index ix_publiccardno on %s(%s);", CARDDATA_TABLE_NAME, "publiccardno");
	private final static String SQL_UPDATE_VERSION_3_6 = String.format("create index ix_cardid on %s(%s);", ACTIVITYHISTORY_TABLE_NAME, "carddataid");

	//WARNING THE db CREATION BELOW MUST BE UPDATED IF NEW COLUMNS ARE ADDED
	private final static String SQL_UPDATE_VERSION_4_1 = "alter table carddata add manualreloadpending TEXT;";
	/**
	 * Stored as TEXT like the other reload fields and passed through as strings by toCarddataItem.
	 */
	private final static String SQL_UPDATE_VERSION_4_2 = "alter table carddata add automaticreloadamount TEXT;";
	private final static String SQL_UPDATE_VERSION_4_3 = "alter table carddata add automaticreloadat TEXT;";

	//WARNING THE db CREATION BELOW MUST BE UPDATED IF NEW COLUMNS ARE ADDED
	private final static String SQL_UPDATE_VERSION_5_1 = "alter table carddata add inactivecard TEXT DEFAULT 'N';";
	/**
	 * The DEFAULT values fill existing rows during the ALTER, so cards created before version 5
	 * read as active with all warnings off.
	 */
	private final static String SQL_UPDATE_VERSION_5_2 = "alter table carddata add lowbalancewarningval INTEGER DEFAULT 0;";
	private final static String SQL_UPDATE_VERSION_5_3 = "alter table carddata add warnlowbalance TEXT DEFAULT 'N';";
	private final static String SQL_UPDATE_VERSION_5_4 = "alter table carddata add warnreload TEXT DEFAULT 'N';";
	private final static String SQL_UPDATE_VERSION_5_5 = "alter table carddata add warnupdates TEXT DEFAULT 'N';";

	/**
	 * These columns are already part of CHECKOUT_TABLE_CREATE, which explains why the version 7
	 * step in onUpgrade catches failures.
	 */
	private final static String SQL_UPDATE_VERSION_7_1 = "alter table CHECKOUT add notifytype TEXT;";
	private final static String SQL_UPDATE_VERSION_7_2 = "alter table CHECKOUT add locationid integer;";

	private final static String SQL_UPDATE_VERSION_8_1 = "alter table ACTIVITYHISTORY add startdate_notime TEXT;";

	/**
	 * Existing cards are added with 'N' and then set to 'Y' by the next statement, while new rows
	 * keep the 'N' default.
	 */
	private final static String SQL_UPDATE_VERSION_9_1 = "alter table CARDDATA add fulllog_fetched TEXT DEFAULT 'N';";
	private final static String SQL_UPDATE_VERSION_9_2 = "update CARDDATA set fulllog_fetched = 'Y'";
	private final static String SQL_UPDATE_VERSION_9_3 = "alter table CARDDATA add accountname TEXT;";

	/**
	 * Season pass columns; flags default to 'N', and seasonpass_enddate holds a number read with
	 * getLong.
	 */
	private final static String SQL_UPDATE_VERSION_10_1 = "alter table CARDDATA add seasonpass TEXT DEFAULT 'N';";
	private final static String SQL_UPDATE_VERSION_10_2 = "alter table CARDDATA add seasonpass_autoreload TEXT DEFAULT 'N';";
	private final static String SQL_UPDATE_VERSION_10_3 = "alter table CARDDATA add seasonpass_enddate INTEGER;";
	private final static String SQL_UPDATE_VERSION_10_4 = "alter table CARDDATA add seasonpass_zones TEXT;";
	private final static String SQL_UPDATE_VERSION_10_5 = "alter table CARDDATA add seasonpass_endzones TEXT;";
	private final static String SQL_UPDATE_VERSION_10_6 = "alter table CARDDATA add seasonpass_startzones TEXT;";
	private final static String SQL_UPDATE_VERSION_10_7 = "alter table CARDDATA add seasonpass_period INTEGER;";
	private final static String SQL_UPDATE_VERSION_10_8 = "alter table CARDDATA add seasonpass_price TEXT;";

	private final static String SQL_UPDATE_VERSION_11_1 = "alter table CARDDATA add seasonpass_name TEXT;";

	/**
	 * The version 12 step catches a failure, for a table that already has this column.
	 */
	private final static String SQL_UPDATE_VERSION_12_1 = "alter table CARDDATA add manualreloadamount TEXT;";

	/**
	 * The CREATE statement gives this column a default of 'N', but this ALTER does not, so
	 * upgraded rows start as null while freshly created databases start with 'N'.
	 */
	private final static String SQL_UPDATE_VERSION_13_1 = "alter table CARDDATA add automaticreloadontheway TEXT;";
	private final static String SQL_UPDATE_VERSION_13_2 = "alter table CARDDATA add validuntil INTEGER;";



	/**
	 * Must list every column that the migrations add, because toCarddataItem reads each one with
	 * getColumnIndexOrThrow and throws if any is missing.
	 */
	private static final String CARDDATA_TABLE_CREATE =
			"CREATE TABLE " + CARDDATA_TABLE_NAME + " (" +
					"_id integer primary key autoincrement, " +
					"cardholder TEXT, " +
					"latestclientupdate INTEGER, " +
					"latestserverupdate INTEGER, " +
					"balance TEXT, " +
					"discountleveleast TEXT, " +
					"discountlevelwest TEXT, " +
					"discountlevelbelt TEXT, " +
					"publiccardno TEXT, " +
					"cardelectronicno TEXT, " +
					"cardtype TEXT, " +
					"cardname TEXT," +
					"manualreloadpending TEXT," +
					"automaticreloadamount TEXT," +
					"automaticreloadat TEXT," +
					"inactivecard TEXT DEFAULT 'N'," +
					"lowbalancewarningval INTEGER DEFAULT 0," +
					"warnlowbalance TEXT DEFAULT 'N', " +
					"warnreload TEXT DEFAULT 'N', " +
					"accountname TEXT," +
					"fulllog_fetched TEXT DEFAULT 'N', " +
					"seasonpass TEXT DEFAULT 'N', " +
					"seasonpass_enddate INTEGER, " +
					"seasonpass_period INTEGER, " +
					"seasonpass_price TEXT, " +
					"seasonpass_startzones TEXT, " +
					"seasonpass_endzones TEXT, " +
					"seasonpass_zones TEXT, " +
					"seasonpass_autoreload TEXT DEFAULT 'N', " +
					"seasonpass_name TEXT, " +
					"manualreloadamount TEXT," +
					"validuntil INTEGER, " +
					"automaticreloadontheway TEXT DEFAULT 'N', "+
					"warnupdates TEXT DEFAULT 'N');";

	/**
	 * Ordering by inactivecard first puts active ('N') cards before inactive ('Y') ones, and _id
	 * last gives a fixed order for otherwise equal rows.
	 */
	public List<CarddataItem> getCards(boolean onlyActive) {
    	List<CarddataItem> cards = new ArrayList<CarddataItem>();
    	Cursor cursor;
    	if(onlyActive) {
    		cursor = getDb().query(CARDDATA_TABLE_NAME,
								null, //projection
									"inactivecard = ?",new String[] { "N" }, null, null,  "inactivecard, cardholder, cardtype, seasonpass, _id", null);
		} else {
			cursor = getDb().query(CARDDATA_TABLE_NAME,
										null, //projection
						null,null, null, null,  "inactivecard, cardholder, cardtype, seasonpass, _id", null);
		}
    		
    	while (cursor.moveToNext()) {
    		cards.add(toCarddataItem( cursor));
    	}
    	cursor.close();
    	return (cards);
    }

	/**
	 * Returns null when no card has that id; the cursor is closed on both paths.
	 */
	public CarddataItem getCarddataItem(long id) {
		Cursor cursor = getDb().query(
				CARDDATA_TABLE_NAME, 
				null, //projection 
				"_id = ?", 
				new String[]{String.valueOf(id)}, 
				null, null, null, null);
		Log.i(TAG, "Cursor count " + Arrays.asList(cursor.getColumnNames()).toString());
		if (cursor.moveToNext()) {
			CarddataItem item = toCarddataItem(cursor);
			cursor.close();
			return item;
		}
		cursor.close();
		return null;
	}

	/**
	 * The column name is written in upper case, which still matches because SQLite column names
	 * are case-insensitive.
	 */
	public CarddataItem getCarddataItem(String publiccardno) {
		Cursor cursor = getDb().query(
				CARDDATA_TABLE_NAME,
				null, //projection
				"PUBLICCARDNO = ?",
				new String[]{String.valueOf(publiccardno)},
				null, null, null, null);
		Log.i(TAG, "Cursor count " + Arrays.asList(cursor.getColumnNames()).toString());
		if (cursor.moveToNext()) {
			CarddataItem item = toCarddataItem(cursor);
			cursor.close();
			return item;
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Copies every carddata column into the item; getColumnIndexOrThrow makes a missing column
	 * fail loudly instead of returning a silent default.
	 */
	public CarddataItem toCarddataItem(Cursor cursor) {
		CarddataItem carddataItem = new CarddataItem();
		carddataItem.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		carddataItem.setBalance(cursor.getString(cursor.getColumnIndexOrThrow("balance")));
		carddataItem.setDiscountLevelBelt(cursor.getString(cursor.getColumnIndexOrThrow("discountlevelbelt")));
		carddataItem.setDiscountLevelEast(cursor.getString(cursor.getColumnIndexOrThrow("discountleveleast")));
		carddataItem.setDiscountLevelWest(cursor.getString(cursor.getColumnIndexOrThrow("discountlevelwest")));
		
		carddataItem.setCardholder(cursor.getString(cursor.getColumnIndexOrThrow("cardholder")));
		carddataItem.setLatestClientUpdate(cursor.getLong(cursor.getColumnIndexOrThrow("latestclientupdate")));
		carddataItem.setLatestServerUpdate(cursor.getLong(cursor.getColumnIndexOrThrow("latestserverupdate")));

		carddataItem.setPublicCardNo(cursor.getString(cursor.getColumnIndexOrThrow("publiccardno")));
		carddataItem.setCardElectronicNo(cursor.getString(cursor.getColumnIndexOrThrow("cardelectronicno")));
		carddataItem.setCardType(cursor.getString(cursor.getColumnIndexOrThrow("cardtype")));
		carddataItem.setCardName(cursor.getString(cursor.getColumnIndexOrThrow("cardname")));

		carddataItem.setManualReloadPending(cursor.getString(cursor.getColumnIndexOrThrow("manualreloadpending")));
		carddataItem.setAutomaticReloadAmount(cursor.getString(cursor.getColumnIndexOrThrow("automaticreloadamount")));
		carddataItem.setAutomaticReloadAt(cursor.getString(cursor.getColumnIndexOrThrow("automaticreloadat")));

		carddataItem.setLowBalanceWarningVal(cursor.getInt(cursor.getColumnIndexOrThrow("lowbalancewarningval")));
		carddataItem.setInactiveCard(cursor.getString(cursor.getColumnIndexOrThrow("inactivecard")));
		carddataItem.setWarnLowBalance(cursor.getString(cursor.getColumnIndexOrThrow("warnlowbalance")));
		carddataItem.setWarnReload(cursor.getString(cursor.getColumnIndexOrThrow("warnreload")));
		carddataItem.setWarnUpdates(cursor.getString(cursor.getColumnIndexOrThrow("warnupdates")));
		carddataItem.setAccountName(cursor.getString(cursor.getColumnIndexOrThrow("accountname")));
		carddataItem.setFulllogFetched(cursor.getString(cursor.getColumnIndexOrThrow("fulllog_fetched")));

		carddataItem.setSeasonPass(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass")));
		carddataItem.setSeasonPassAutoreload(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_autoreload")));
		carddataItem.setSeasonPassZones(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_zones")));
		carddataItem.setSeasonPassStartZones(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_startzones")));
		carddataItem.setSeasonPassEndZones(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_endzones")));
		carddataItem.setSeasonPassEndDate(cursor.getLong(cursor.getColumnIndexOrThrow("seasonpass_enddate")));
		carddataItem.setSeasonPassPeriod(cursor.getInt(cursor.getColumnIndexOrThrow("seasonpass_period")));
		carddataItem.setSeasonPassPrice(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_price")));
		carddataItem.setSeasonPassName(cursor.getString(cursor.getColumnIndexOrThrow("seasonpass_name")));

		carddataItem.setManualReloadAmount(cursor.getString(cursor.getColumnIndexOrThrow("manualreloadamount")));

		carddataItem.setValidUntil(cursor.getLong(cursor.getColumnIndexOrThrow("validuntil")));
		carddataItem.setAutomaticReloadOnTheWay(cursor.getString(cursor.getColumnIndexOrThrow("automaticreloadontheway")));

		return carddataItem;
	}
	
	/**
	 * Does not write cardname, lowbalancewarningval, the warn flags or fulllog_fetched, so an
	 * update keeps those user settings and an insert takes the column defaults; they are set only
	 * by updateCardNameAndStuff and setFullLogFetched.
	 */
	private final ContentValues toContentValues(CarddataItem item) {
		ContentValues values = new ContentValues();
		values.put("balance",  item.getBalance());
		values.put("cardholder",  item.getCardholder());
		values.put("balance", item.getBalance());
		values.put("latestclientupdate", item.getLatestClientUpdate());
		values.put("latestserverupdate", item.getLatestServerUpdate());
		
		values.put("discountlevelbelt", item.getDiscountLevelBelt());
		values.put("discountlevelwest", item.getDiscountLevelWest());
		values.put("discountleveleast", item.getDiscountLevelEast());

		values.put("publiccardno", item.getPublicCardNo());
		values.put("cardelectronicno", item.getCardElectronicNo());
		values.put("cardtype", item.getCardType());

		values.put("manualreloadpending", item.getManualReloadPending());
		values.put("automaticreloadamount", item.getAutomaticReloadAmount());
		values.put("manualreloadamount", item.getManualReloadAmount());
		values.put("automaticreloadat", item.getAutomaticReloadAt());

		values.put("inactivecard", item.getInactiveCard());

		values.put("accountname", item.getAccountName());

		values.put("seasonpass", item.getSeasonPass());
		values.put("seasonpass_autoreload", item.getSeasonPassAutoreload());
		values.put("seasonpass_enddate", item.getSeasonPassEndDate());
		values.put("seasonpass_period", item.getSeasonPassPeriod());
		values.put("seasonpass_zones", item.getSeasonPassZones());
		values.put("seasonpass_startzones", item.getSeasonPassStartZones());
		values.put("seasonpass_endzones", item.getSeasonPassEndZones());
		values.put("seasonpass_price", item.getSeasonPassPrice());
		values.put("seasonpass_name", item.getSeasonPassName());

		values.put("validuntil", item.getValidUntil());

		values.put("automaticreloadontheway", item.getAutomaticReloadOnTheWay());

		return values;
	}

	/**
	 * Includes _id; a null id given to insert lets SQLite assign the next row id, and on update it
	 * rewrites the row's existing id.
	 */
	private final ContentValues toContentValues(CheckoutItem item) {
		ContentValues values = new ContentValues();
		values.put("_id", item.getId());
		values.put("placename",  item.getPlacename());
		values.put("expiration",  item.getExpiration());
		values.put("latitude", item.getLatitude());
		values.put("longitude", item.getLongitude());
		values.put("permanent", item.getPermanent());
		values.put("radius", item.getRadius());
		values.put("notifytype", item.getNotifytype());
		values.put("locationid", item.getLocationId());

		return values;
	}

	/**
	 * Requires a row with the item's public card number to exist; otherwise getCarddataItem
	 * returns null and this throws NullPointerException.
	 */
	public void fillCardId(CarddataItem item) {
		item.setId(getCarddataItem(item.getPublicCardNo()).getId());
	}

	/**
	 * Matches on public card number, and writes only the name and warning settings, so balance and
	 * other synced fields are untouched. Booleans are stored as 'Y' or 'N'.
	 */
	public void updateCardNameAndStuff(CarddataItem item, String name, Integer warnLowValue,  boolean isLowBalanceWarn, boolean isReloadWarn, boolean isUpdateWarn) {
		Log.d(TAG, "Updating cardata record in db to " + name + ", " + warnLowValue);
		ContentValues values = new ContentValues(3);
		values.put("cardname", name);
		values.put("lowbalancewarningval", warnLowValue);
		values.put("warnlowbalance",  isLowBalanceWarn ? "Y" : "N");
		values.put("warnreload", isReloadWarn ? "Y" : "N");
		values.put("warnupdates", isUpdateWarn ? "Y" : "N");
		getDb().update(CARDDATA_TABLE_NAME, values, "publiccardno=?", new String[]{item.getPublicCardNo()});
	}

	/**
	 * Marks the card so its full log is recorded as fetched; the value 'Y' matches the one set by
	 * the version 9 migration.
	 */
	public void setFullLogFetched (String publicCardNo) {
		Log.d(TAG, "Setting full log fetched on card " + publicCardNo);
		ContentValues values = new ContentValues(1);
		values.put("fulllog_fetched", "Y");
		getDb().update(CARDDATA_TABLE_NAME, values, "publiccardno=?", new String[]{publicCardNo});
	}

	/**
	 * Tries three steps in order: update the row with the same public card number, else take over
	 * any row whose card number is null, else insert. Both branches return 1L, so the row id
	 * reaches the caller only through item.setId.
	 */
	public long createOrupdateCardDataItem(CarddataItem item) {
		crashlytics.log("Updating or inserting carddata record in db to " + item);
		ContentValues values = toContentValues(item);

		boolean updated = getDb().update(CARDDATA_TABLE_NAME, values, "publiccardno=?", new String[]{item.getPublicCardNo()}) > 0;
		if(!updated) {
			// A row with no card number yet is reused rather than adding a second row; if several
			// such rows exist, all of them are overwritten.
			updated = getDb().update(CARDDATA_TABLE_NAME, values, "publiccardno is null", null) > 0;
		}

		if(!updated) {
			item.setId(getDb().insert(CARDDATA_TABLE_NAME, null, values));
			crashlytics.log("Insert carddata record in db. No existing row was found to update");
			return 1L;
		} else {
			//Take the id of the updated row into the item
			fillCardId(item);

			crashlytics.log("Updated carddata record in db.");
			return 1L;
		}
	}

////////////////////
//checkout locations

	private static final String CHECKOUT_TABLE_NAME = "CHECKOUT";

	/**
	 * Latitude and longitude are stored as TEXT; locationid and notifytype also appear in the
	 * version 7 ALTERs for older databases.
	 */
	private static final String CHECKOUT_TABLE_CREATE =
			"CREATE TABLE " + CHECKOUT_TABLE_NAME + " (" +
			"_id integer primary key autoincrement, " +
			"placename TEXT, " +
			"latitude TEXT, " +
			"longitude TEXT, " +
			"expiration INTEGER, " +
			"radius INTEGER, " +
			"permanent TEXT, " +
			"notifytype TEXT, " +
			"locationid integer)";

	/**
	 * Returns every saved location ordered by name; the caller must close the cursor.
	 */
	public Cursor getCheckoutLocations() {
		return getDb().query( false, CHECKOUT_TABLE_NAME,
				null,
				null, null, null, null, "placename", null);
	}

	/**
	 * The id is bound as a string; returns null when no row matches.
	 */
	public CheckoutItem getCheckoutLocation(String id) {
		Cursor cursor = getDb().query( false, CHECKOUT_TABLE_NAME,
				null,
				"_id=?", new String[] {id}, null, null, "placename", null);
		if (cursor.moveToNext()) {
			CheckoutItem item = new CheckoutItem( cursor);
			cursor.close();
			return item;
		}
		cursor.close();
		return (null);
	}

	/**
	 * A null id means the item is new and gets inserted; otherwise the matching row is updated,
	 * and an id with no row changes nothing.
	 */
	public void addOrReplaceCheckoutLocation(CheckoutItem placeItem) {
		if(placeItem.getId() == null) {
			getDb().insert(CHECKOUT_TABLE_NAME, null, toContentValues(placeItem));
		} else {
			getDb().update(CHECKOUT_TABLE_NAME, toContentValues(placeItem), "_id=?", new String[]{placeItem.getId().toString()});
		}
	}

	public void deleteCheckoutLocation(CheckoutItem placeItem) {
		getDb().delete(CHECKOUT_TABLE_NAME, "_id = ?", new String[]{String.valueOf(placeItem.getId())});
	}

///////////////////////

	public void deleteNotUpdatedCards() {
		// Removes cards whose latestclientupdate is more than 48 hours (172800 seconds) old, e.g.
		// now 1,700,000,000 gives a cutoff of 1,699,827,200. Rows with a null latestclientupdate
		// never match because a comparison with NULL is not true.
		SQLiteDatabase db = getDb();
		Cursor cursor = db.query(
				CARDDATA_TABLE_NAME,
				null, //projection
				"latestclientupdate < ?",
				new String[]{Long.toString((toEpocSecs(new Date()) - (60*60*48 ) ))}, null, null, null);
		while(cursor.moveToNext()) {
			String carddateid = cursor.getString(cursor.getColumnIndex("_id"));
			Log.i ( "RejsekortStorage","Removing carddateid " + carddateid + " since it was not updated by the app the last hour");
			// The history rows go first, so no rows are left pointing at the deleted card id.
			db.delete( ACTIVITYHISTORY_TABLE_NAME,
					"carddataid = ?"
					,new String[] { carddateid } );
			db.delete( CARDDATA_TABLE_NAME,
					"_id= ?"
					, new String[] { carddateid } );
		}
	}

	/**
	 * Treats 0 as "no date" as well as null; otherwise converts seconds to milliseconds, e.g.
	 * 1,700,000,000 becomes 1,700,000,000,000 ms.
	 */
	public static Date toDate(Long epoch) {
		if (epoch == null || epoch == 0)
			return (null);
		return (new Date(epoch * 1000L));
	}

	/**
	 * Integer division drops the milliseconds, e.g. 1,700,000,000,999 ms gives 1,700,000,000; null
	 * passes through as null.
	 */
	public static Long toEpocSecs(Date date) {
		if (date == null)
			return null;
		else {
			return date.getTime() / 1000L;
		}
	}

}
