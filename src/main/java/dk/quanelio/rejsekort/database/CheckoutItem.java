package dk.quanelio.rejsekort.database;

import android.database.Cursor;
import android.location.Location;

/**
 * POJO: Holds a checkout from a certain place
 * 
 */
public class CheckoutItem {

	/**
	 * Type of notification for this checkout
	 */
	public enum NotifyType {
		/**
		 * The constant names are stored as text in the notifytype column and read back with
		 * valueOf, so renaming one breaks rows already saved.
		 */
		NOTIFY, POLITE, AGGRESSIVE
	};

    public enum WarningRadius {
        WIDE(4000), NORMAL(800), NARROW(200);
        private int meters;
        WarningRadius(int meters){
            this.meters = meters;
        }
        public int getMeters(){
            return meters;
        }
        /**
         * Only the exact values 4000, 800 and 200 map to a constant. Any other value, such as 500,
         * falls back to NORMAL, while getRadius still returns 500.
         */
        public static  WarningRadius WarningRadiusFactory(int meters){
            switch (meters){
                case 4000:return WIDE;
                case 800:return NORMAL;
                case 200:return NARROW;
            }
            return NORMAL;

        }

    }
	public static final String ID = "_id";
	public static final String PLACENAME = "placename";
	public static final String LATITUDE = "latitude";
	public static final String LONGITUDE = "longitude";
	public static final String EXPIRATION = "expiration";
	public static final String RADIUS = "radius";
	public static final String PERMANENT = "permanent";
	public static final String NOTIFYTYPE = "notifytype";
	public static final String LOCATIONID = "locationid";

	/** Primary key on internal database */
	private Long id;

	/** Name of place */
	private String placename;

	/** Position of place where checkout is located */
	private String latitude;
	private String longitude;

	/** Optional timestamp in the future that specifies when the checkout expires */
	private Long expiration;

	/** Optional radius in meters that specified warning radius */
	private Integer radius;

	/** Is this checkout permanent */
	private String permanent;

	/** Type of notification to execute for the checkout */
	private String notifytype;

	/** Reference to a location */
	private Long locationid;

	/**
	 * Default constructor
	 */
	public CheckoutItem() {
		super();
	}

	/**
	 * Constructor from Cursor
	 * 
	 * @param cursor
	 *            Cursor to load values from. Must point to correct row upon
	 *            constructing.
	 */
	public CheckoutItem(Cursor cursor) {
		// Each column must exist or getColumnIndexOrThrow throws. A NULL expiration, radius or
		// locationid stays null, as after the setters.
		this.id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
		this.placename = cursor.getString(cursor.getColumnIndexOrThrow(PLACENAME));
		this.latitude = cursor.getString(cursor.getColumnIndexOrThrow(LATITUDE));
		this.longitude = cursor.getString(cursor.getColumnIndexOrThrow(LONGITUDE));
		this.expiration = cursor.isNull(cursor.getColumnIndexOrThrow(EXPIRATION)) ? null : cursor.getLong(cursor.getColumnIndexOrThrow(EXPIRATION));
		this.radius = cursor.isNull(cursor.getColumnIndexOrThrow(RADIUS)) ? null : cursor.getInt(cursor.getColumnIndexOrThrow(RADIUS));
		this.permanent = cursor.getString(cursor.getColumnIndexOrThrow(PERMANENT));
		this.notifytype = cursor.getString(cursor.getColumnIndexOrThrow(NOTIFYTYPE));
        this.locationid = cursor.isNull(cursor.getColumnIndexOrThrow(LOCATIONID)) ? null : cursor.getLong(cursor.getColumnIndexOrThrow(LOCATIONID));
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getPlacename() {
		return placename;
	}

	/**
	 * Sets the placename of an checkout. Any trailing dot is cleansed away.
	 * 
	 * @param placename
	 */
	public void setPlacename(String placename) {
		// Does last character equal a dot?
		if (placename.endsWith(".")) {
			// Cleansed placename for last character
			placename = placename.substring(0, placename.length() - 1);
		}
		// Save placename
		this.placename = placename;
	}

	public String getLongitude() {
		return longitude;
	}

	/**
	 * Returns the longitude of the location as a float
	 * 
	 * @return null if no value exists and parsed float
	 */
	public Float getLongitudeAsFloat() {
		if (longitude == null) {
			return null;
		}
		// Only null maps to null. Text that is not a number makes parseFloat throw
		// NumberFormatException.
		return Float.parseFloat(longitude);
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	/**
	 * Returns the latitude of the location as a float
	 * 
	 * @return null if no value exists and parsed float
	 */
	public Float getLatitudeAsFloat() {
		if (latitude == null) {
			return null;
		}
		return Float.parseFloat(latitude);
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	/**
	 * Expiration timestamp for the checkout
	 * 
	 * @return null if no explicit expiration, otherwise the value
	 */
	public Long getExpiration() {
		return expiration;
	}

	public void setExpiration(Long expiration) {
		this.expiration = expiration;
	}

	public Integer getRadius() {
		return radius;
	}

	public void setRadius(Integer radius) {
		this.radius = radius;
	}
    /**
     * This returns null only when no radius is set. A stored radius outside the enum still yields
     * NORMAL.
     */
    public WarningRadius getWarningRadius(){
        if (radius == null){
            return null;
        }
        return WarningRadius.WarningRadiusFactory(radius);
    }
    /**
     * Passing null clears the radius rather than storing a default.
     */
    public void setWarningRadius(WarningRadius radius){
        if (radius == null){
            setRadius(null);
        } else {
            setRadius(radius.getMeters());
        }
    }
    /**
	 * Permanent flag saved into database as a "N" or "Y" string. This function
	 * will convert this to boolean
	 * 
	 * @return false for null or "N" and true otherwise
	 */
	public boolean getPermanentAsBoolean() {
		// Every value except null and "N" in either case counts as permanent, including "" and
		// "Y".
		return !(permanent == null || permanent.equalsIgnoreCase("N"));
	}

	public String getPermanent() {
		return permanent;
	}

	public void setPermanent(String permanent) {
		this.permanent = permanent;
	}

	public void setPermanent(boolean permanent) {
		// This writes the "Y"/"N" form that getPermanentAsBoolean reads.
		this.permanent = permanent ? "Y" : "N";
	}

	public String getNotifytype() {
		return notifytype;
	}

	/**
	 * @return NotifyType or null if it does not exist
	 */
	public NotifyType getNotifyTypeAsNotifyType() {
		if (notifytype == null) {
			return null;
		}
		// valueOf is case-sensitive and throws IllegalArgumentException for text that is not
		// exactly a constant name, e.g. "polite".
		return NotifyType.valueOf(notifytype);
	}

	public void setNotifytype(String notifytype) {
		this.notifytype = notifytype;
	}

	public void setNotifyType(NotifyType notifytype) {
		if (notifytype == null) {
			this.notifytype = null;
		} else {
			// NotifyType does not override toString, so this stores the constant name, which
			// valueOf reads back.
			this.notifytype = notifytype.toString();
		}
	}

	public Long getLocationId() {
		return locationid;
	}

	public void setLocationId(Long location_id) {
		this.locationid = location_id;
	}

	/**
	 * Converts this CheckoutItem to android.location.Location
	 * 
	 * @return location created with this checkouts position
	 */
	public Location toLocation() {
		// Both coordinates must be set. A null Float from the parsers unboxes here with a
		// NullPointerException.
		Location loc = new Location("");
		loc.setLatitude(getLatitudeAsFloat());
		loc.setLongitude(getLongitudeAsFloat());
		return loc;
	}
}
