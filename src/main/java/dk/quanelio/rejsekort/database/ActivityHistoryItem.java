/*
 * Holds one history entry, which is a travel, a reload or a message, as plain nullable fields.
 * Each string constant names the key paired with a field. Dates are kept as Long values, and the
 * Date overloads convert through RejsekortStorage. The no-time flag and the activity type are
 * stored as text, with boolean and enum views over that text. The price is an Integer that
 * getPriceAsDoubleInKr divides by 100.
 */
package dk.quanelio.rejsekort.database;

import java.util.Date;

/**
 * This is the object definition of an activity history item
 */
public class ActivityHistoryItem {

    /**
     * Key names for each field; nothing in this class reads them.
     */
    public static final String ID = "_id";
    public static final String CARDDATAID = "carddataid";
    public static final String STARTDATE = "startdate";
    public static final String STARTDATE_NOTIME = "startdate_notime";
    public static final String STARTPLACE = "startplace";
    public static final String ENDDATE = "enddate";
    public static final String ENDPLACE = "endplace";
    public static final String PRICE = "price";
    public static final String ACTIVITYTYPE = "activitytype";

    private long id;
    private long carddataId;
    /**
     * Stays null until set; the Date setter stores RejsekortStorage.toEpocSecs of its argument and
     * getStartDateAsDate converts back with toDate.
     */
    private Long startDate;
    /**
     * Kept as text, written as "Y" or "N" by the boolean setter.
     */
    private String startDateNoTime;
    private String startPlace;
    private Long endDate;
    private String endPlace;
    private Integer price;
    private String activityType;

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public long getCarddataId() {
        return carddataId;
    }

    public void setCarddataId(final long carddataId) {
        this.carddataId = carddataId;
    }

    public Long getStartDate() {
        return startDate;
    }

    public Date getStartDateAsDate() {
        return RejsekortStorage.toDate(startDate);
    }

    public void setStartDate(final Long startDate) {
        this.startDate = startDate;
    }

    public void setStartDate(final Date startDate) {
        this.startDate = RejsekortStorage.toEpocSecs(startDate);
    }

    public String getStartDateNoTime() {
        return startDateNoTime;
    }

    /**
     * True only for "Y" in either case; null, "N" or any other text reads as false.
     */
    public boolean getStartDateNoTimeAsBoolean() {
        return (getStartDateNoTime() != null && getStartDateNoTime().equalsIgnoreCase("Y"));
    }

    public void setStartDateNoTime(final boolean startDateNoTime) {
        this.setStartDateNoTime(startDateNoTime ? "Y" : "N");
    }

    public void setStartDateNoTime(final String startDateNoTime) {
        this.startDateNoTime = startDateNoTime;
    }

    public String getStartPlace() {
        return startPlace;
    }

    public void setStartPlace(final String startPlace) {
        this.startPlace = startPlace;
    }

    public Long getEndDate() {
        return endDate;
    }

    public Date getEndDateAsDate() {
        return RejsekortStorage.toDate(endDate);
    }

    public void setEndDate(final Long endDate) {
        this.endDate = endDate;
    }

    public void setEndDate(final Date endDate) {
        this.endDate = RejsekortStorage.toEpocSecs(endDate);
    }

    public String getEndPlace() {
        return endPlace;
    }

    public void setEndPlace(final String endPlace) {
        this.endPlace = endPlace;
    }

    public Integer getPrice() {
        return price;
    }

    /**
     * Parses whole numbers only, so "1250" stores 1250 while text such as "12.50" throws
     * NumberFormatException; null clears the price.
     */
    public void setPrice(final String priceAsString) {
        if (priceAsString == null) {
            this.price = null;
        } else {
            this.price = Integer.parseInt(priceAsString);
        }
    }

    public void setPrice(final Integer price) {
        if (price == null) {
            this.price = null;
        } else {
            this.price = price;
        }
    }

    /**
     * Floating division keeps the fraction, so 1250 gives 12.5 and 1255 gives 12.55; a missing
     * price returns 0.0.
     */
    public double getPriceAsDoubleInKr() {
        if (this.price == null) {
            return 0.0;
        }
        return (this.price / 100.0);
    }

    public String getActivityType() {
        return activityType;
    }

    public ActivityType getActivityTypeAsAcitivityType() {
        // Enum.valueOf needs the exact constant name, so "travel" throws IllegalArgumentException
        // and null throws NullPointerException.
        return ActivityType.valueOf(activityType);
    }

    public void setActivityType(final String activityType) {
        this.activityType = activityType;
    }

    public void setActivityType(final ActivityType activityType) {
        // The enum does not override toString, so this stores the constant name, which
        // getActivityTypeAsAcitivityType reads back.
        this.activityType = activityType.toString();
    }

    public enum ActivityType {
        TRAVEL,
        RELOAD,
        MESSAGE
    }
}
