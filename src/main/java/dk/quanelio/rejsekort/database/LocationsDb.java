package dk.quanelio.rejsekort.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Object to handle static SQLite database filled with locations
 */
public class LocationsDb extends SQLiteAssetHelper {

	/**
	 * Name of database
	 */
	private static final String DATABASE_NAME = "locations.db";

	/**
	 * Version of database
	 */
	private static final int DATABASE_VERSION = 15;

	/** Singleton */
	private static LocationsDb sInstance;

	/** Holds reference to database */
	private SQLiteDatabase db = null;

	/**
	 * Instantiates a new LocationsDb, which connects to the database
	 * 
	 * @param context
	 *            Startup context
	 */
	public LocationsDb(Context context) {
		// SQLiteAssetHelper installs locations.db from the app assets. No custom cursor factory is
		// used.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// With forced upgrade, raising DATABASE_VERSION replaces the installed copy with the asset
		// instead of running upgrade scripts. Bump it whenever the asset changes.
		setForcedUpgrade();
	}

	/**
	 * Returns an instance of locationsdb
	 * 
	 * @param context
	 *            Startup context
	 * @return Connection to location db
	 */
	public static LocationsDb getInstance(Context context) {
		if (sInstance == null) {
			// The application context keeps the singleton from holding an Activity.
			sInstance = new LocationsDb(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Private helper the get the db file (and opens if necessary)
	 * 
	 * @return Reference to the database
	 */
	private SQLiteDatabase getDb() {
		// A single connection is opened lazily and then reused for every query.
		if (db == null) {
			// Connect to db
			db = getWritableDatabase();
		}
		return db;
	}

	/**
	 * Searches the database for locations matching a given search criteria.
	 * 
	 * @param constraint
	 *            Criteria to search name on.
	 * @param onlyRejsekort
	 *            True if search results should be Rejsekort friendly
	 * @return Cursor holding the query results, does not yet contain any data!
	 *         Ensure the correct position before accessing data.
	 */
	public Cursor searchLocations(String constraint, boolean onlyRejsekort) {
		Cursor cursor;
		// The filter keeps only seven-character locationids starting with "86", e.g. 8600626 but
		// not 860062. The constraint is an FTS match expression, not a LIKE pattern.
		if (onlyRejsekort) {
			// Search for rejsekort recognized locations and return cursor
			cursor = getDb().rawQuery(
					"select locationid as _id, name, wgslat, wgslng from fts_locations where name match ? and "
							+ "substr(locationid, 1,2)  = '86' and length(locationid) = 7 order by name",
					new String[] { constraint });
		} else {
			// Search for all locations and return cursor
			cursor = getDb().rawQuery(
					"select locationid as _id, name, wgslat, wgslng from fts_locations where name match ? order by name",
					new String[] { constraint });
		}
		// The caller owns the cursor and must close it. The column is aliased to _id so cursor
		// adapters can use it.
		return cursor;
	}
}
