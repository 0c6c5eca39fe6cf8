/*
 * Carries one card's stored data as mutable fields, most of them text even when they hold numbers
 * or "Y"/"N" flags. Each string constant names the key paired with a field. Timestamps are Long
 * values, and their Date overloads convert through RejsekortStorage.toEpocSecs and toDate. Typed
 * getters parse the text, but failures are not handled the same way everywhere: the balance and
 * season pass price fall back to 0.0, while the reload amounts return null when unset and throw on
 * text that does not parse. getCardTypeAsCardType maps the free-text card type to a CardType by
 * matching substrings.
 */
package dk.quanelio.rejsekort.database;

import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.util.Date;

import org.raldelio.mpp.mobile.serverlib.CardType;

/**
 * This is the object definition of a card data item
 */
public class CarddataItem {

    /**
     * Key names for each field below; nothing in this class reads them.
     */
    public static final String ID = "_id";
    public static final String CARDHOLDER = "cardholder";
    public static final String LATESTCLIENTUPDATE = "latestclientupdate";
    public static final String LATESTSERVERUPDATE = "latestserverupdate";
    public static final String BALANCE = "balance";
    public static final String DISCOUNTLEVELEAST = "discountleveleast";
    public static final String DISCOUNTLEVELWEST = "discountlevelwest";
    public static final String DISCOUNTLEVELBELT = "discountlevelbelt";
    public static final String PUBLICCARDNO = "publiccardno";
    public static final String CARDELECTRONICNO = "cardelectronicno";
    public static final String CARDTYPE = "cardtype";
    public static final String MANUALRELOADPENDING = "manualreloadpending";
    public static final String MANUALRELOADAMOUNT = "manualreloadamount";
    public static final String AUTOMATICRELOADAT = "automaticreloadat";
    public static final String AUTOMATICRELOADAMOUNT = "automaticreloadamount";
    public static final String AUTOMATICRELOADONTHEWAY = "automaticreloadontheway";
    public static final String WARNLOWBALANCE = "warnlowbalance";
    public static final String WARNRELOAD = "warnreload";
    public static final String WARNUPDATES = "warnupdates";
    public static final String VALIDUNTIL = "validuntil";
    public static final String LOWBALANCEWARNINGVAL = "lowbalancewarningval";
    public static final String CARDNAME = "cardname";
    public static final String ACCOUNTNAME = "accountname";
    public static final String FULLLOG_FETCHED = "fulllog_fetched";
    public static final String INACTIVECARD = "inactivecard";
    public static final String SEASONPASS = "seasonpass";
    public static final String SEASONPASS_ENDDATE = "seasonpass_enddate";
    public static final String SEASONPASS_PERIOD = "seasonpass_period";
    public static final String SEASONPASS_PRICE = "seasonpass_price";
    public static final String SEASONPASS_STARTZONES = "seasonpass_startzones";
    public static final String SEASONPASS_ENDZONES = "seasonpass_endzones";
    public static final String SEASONPASS_ZONES = "seasonpass_zones";
    public static final String SEASONPASS_AUTORELOAD = "seasonpass_autoreload";
    public static final String SEASONPASS_NAME = "seasonpass_name";

    private long id;
    private String cardholder;
    private Long latestClientUpdate;    //! Notice: Epoc time in seconds (not System.currentTimeMillis()/ms)
    private Long latestServerUpdate;    //! Notice: Epoc time in seconds (not System.currentTimeMillis()/ms)
    /**
     * Held as text; setBalance(double) formats it first, and getBalanceAsDouble parses it back.
     */
    private String balance;
    /**
     * Starts at 0 rather than null, and the warning and status flags below start at "N", so a
     * fresh item reads as off until told otherwise.
     */
    private Integer lowBalanceWarningVal = 0;
    private String warnLowBalance = "N";
    private String warnReload = "N";
    private String warnUpdates = "N";
    private String discountLevelEast;
    private String discountLevelWest;
    private String discountLevelBelt;
    private String publicCardNo;
    private String cardElectronicNo;
    private String cardType;
    private String cardName;
    private String accountName;
    /**
     * The reload fields are stored as given; only the reload amounts have parsing getters.
     */
    private String manualReloadPending;
    private String automaticReloadAt;
    private String automaticReloadAmount;
    private String automaticReloadOnTheWay;
    /**
     * Unlike the other timestamps, this has no Date overloads and stays a raw Long.
     */
    private Long   validUntil;
    private String fulllogFetched = "N";
    private String inactiveCard = "N";
    private String manualReloadAmount;

    // Season pass
    private String seasonPass = "N";
    private String seasonPassName;
    private Long   seasonPassEndDate;      // Epoc time in seconds (not System.currentTimeMillis()/ms)
    /**
     * An Integer that may be null; no unit is applied anywhere in this class.
     */
    private Integer seasonPassPeriod;
    private String seasonPassPrice;
    private String seasonPassStartZones;
    private String seasonPassEndZones;
    private String seasonPassZones;
    private String seasonPassAutoreload = "N";

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getCardholder() {
        return cardholder;
    }

    public void setCardholder(final String cardholderName) {
        this.cardholder = cardholderName;
    }

    public Long getLatestClientUpdate() {
        return latestClientUpdate;
    }

    public Date getLatestClientUpdateAsDate() {
        return RejsekortStorage.toDate(latestClientUpdate);
    }

    public void setLatestClientUpdate(final Long latestClientUpdate) {
        this.latestClientUpdate = latestClientUpdate;
    }

    public void setLatestClientUpdate(final Date latestClientUpdate) {
        this.latestClientUpdate = RejsekortStorage.toEpocSecs(latestClientUpdate);
    }

    public Date getLatestServerUpdateAsDate() {
        return RejsekortStorage.toDate(latestServerUpdate);
    }

    public Long getLatestServerUpdate() {
        return latestServerUpdate;
    }

    public void setLatestServerUpdate(final Long latestServerUpdate) {
        this.latestServerUpdate = latestServerUpdate;
    }

    public void setLatestServerUpdate(final Date latestServerUpdate) {
        this.latestServerUpdate = RejsekortStorage.toEpocSecs(latestServerUpdate);
    }

    public void setBalance(final String balance) {
        this.balance = balance;
    }

    public void setBalance(final double balance) {
        // The stored text follows the number format shared through OverviewFragment, not
        // Double.toString.
        this.balance = OverviewFragment.Companion.getNumberFormat().format(balance);
    }

    public String getBalance() {
        return balance;
    }

    /**
     * A null balance raises NullPointerException inside parseDouble, and that is caught along with
     * parse failures, so "12.5" gives 12.5 but null or unparsable text gives 0.0, the same as a
     * real zero balance.
     */
    public double getBalanceAsDouble() {
        try {
            return Double.parseDouble(balance);
        } catch (final NumberFormatException | NullPointerException ignored) {
        }
        return 0.0;
    }

    public String getDiscountLevelEast() {
        return discountLevelEast;
    }

    public void setDiscountLevelEast(final String discountLevelEast) {
        this.discountLevelEast = discountLevelEast;
    }

    public String getDiscountLevelWest() {
        return discountLevelWest;
    }

    public void setDiscountLevelWest(final String discountLevelWest) {
        this.discountLevelWest = discountLevelWest;
    }
    public String getDiscountLevelBelt() {
        return discountLevelBelt;
    }

    public void setDiscountLevelBelt(final String discountLevelBelt) {
        this.discountLevelBelt = discountLevelBelt;
    }


    public String getPublicCardNo() {
        return publicCardNo;
    }

    public void setPublicCardNo(final String publicCardNo) {
        this.publicCardNo = publicCardNo;
    }

    public String getCardElectronicNo() {
        return cardElectronicNo;
    }

    public void setCardElectronicNo(final String cardElectronicNo) {
        this.cardElectronicNo = cardElectronicNo;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(final String cardType) {
        this.cardType = cardType;
    }

    public String getCardName() {
        return cardName;
    }

    public void setCardName(final String cardName) {
        this.cardName = cardName;
    }

    public String getManualReloadPending() {
        return manualReloadPending;
    }

    public void setManualReloadPending(final String manualReloadPending) {
        this.manualReloadPending = manualReloadPending;
    }

    public String getAutomaticReloadAmount() {
        return automaticReloadAmount;
    }

    /**
     * Returns null when unset, so callers must check for it; "200" gives 200.0, and non-numeric
     * text throws NumberFormatException because nothing catches it here.
     */
    public Double getAutomaticReloadAmountAsDboule() {

        if (this.getAutomaticReloadAmount() != null) {
            return Double.parseDouble(this.getAutomaticReloadAmount());
        }
        return null;

    }

    public void setAutomaticReloadAmount(final String automaticReloadAmount) {
        this.automaticReloadAmount = automaticReloadAmount;
    }

    public String getAutomaticReloadAt() {
        return automaticReloadAt;
    }

    /**
     * Same contract as the reload amount: null when unset, parsed otherwise, and
     * NumberFormatException on text that does not parse.
     */
    public Double getAutomaticReloadAtAsDouble() {
        if (this.getAutomaticReloadAt() != null) {
            return Double.parseDouble(this.getAutomaticReloadAt());
        }
        return null;
    }

    public void setAutomaticReloadAt(final String automaticReloadAt) {
        this.automaticReloadAt = automaticReloadAt;
    }

    public Integer getLowBalanceWarningVal() {
        return lowBalanceWarningVal;
    }

    public void setLowBalanceWarningVal(final Integer lowBalanceWarningVal) {
        this.lowBalanceWarningVal = lowBalanceWarningVal;
    }

    public String getWarnLowBalance() {
        return warnLowBalance;
    }

    public void setWarnLowBalance(final String warnLowBalance) {
        this.warnLowBalance = warnLowBalance;
    }

    public String getWarnReload() {
        return warnReload;
    }

    public void setWarnReload(final String warnReload) {
        this.warnReload = warnReload;
    }

    public String getWarnUpdates() {
        return warnUpdates;
    }

    public void setWarnUpdates(final String warnUpdates) {
        this.warnUpdates = warnUpdates;
    }

    public String getInactiveCard() {
        return inactiveCard;
    }

    public void setInactiveCard(final String inactiveCard) {
        this.inactiveCard = inactiveCard;
    }

    public String getFulllogFetched() {
        return fulllogFetched;
    }

    public void setFulllogFetched(final String fulllogFetched) {
        this.fulllogFetched = fulllogFetched;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(final String accountName) {
        this.accountName = accountName;
    }

    @Override
    public String toString() {
        // Shows only a subset of fields, and renders the two update times through their Date
        // conversions rather than as raw numbers.
        return "CarddataItem{" +
                "id=" + id +
                ", accountName='" + accountName + '\'' +
                ", cardType='" + cardType + '\'' +
                ", publicCardNo='" + publicCardNo + '\'' +
                ", balance='" + balance + '\'' +
                ", discountLevelBelt='" + discountLevelBelt + '\'' +
                ", discountLevelEast='" + discountLevelEast + '\'' +
                ", discountLevelWest='" + discountLevelWest + '\'' +
                ", latestClientUpdate='" + getLatestClientUpdateAsDate() + '\'' +
                ", latestServerUpdate='" + getLatestServerUpdateAsDate() + '\'' +
                '}';
    }



    public String getSeasonPass() {
        return seasonPass;
    }

    public void setSeasonPass(final String seasonPass) {
        this.seasonPass = seasonPass;
    }

    public boolean isSeasonPass() {
        // Putting the literal first makes a null flag read as false; "Y" and "y" read as true.
        return "Y".equalsIgnoreCase(seasonPass);
    }

    public Long getSeasonPassEndDate() {
        return seasonPassEndDate;
    }

    public void setSeasonPassEndDate(final Long seasonPassEndDate) {
        this.seasonPassEndDate = seasonPassEndDate;
    }

    public void setSeasonPassEndDate(final Date seasonPassEndDate) {
        this.seasonPassEndDate = RejsekortStorage.toEpocSecs(seasonPassEndDate);
    }

    public Date getSeasonPassEndDateAsDate() {
        return RejsekortStorage.toDate(seasonPassEndDate);
    }

    public Integer getSeasonPassPeriod() {
        return seasonPassPeriod;
    }

    public void setSeasonPassPeriod(final Integer seasonPassPeriod) {
        this.seasonPassPeriod = seasonPassPeriod;
    }

    public String getSeasonPassPrice() {
        return seasonPassPrice;
    }

    /**
     * A missing price and unparsable text yield 0.0, the same value a zero price gives.
     */
    public double getSeasonPassPriceAsDouble() {
        try {
            // For example, "350" gives 350.0.
            return Double.parseDouble(seasonPassPrice);
        } catch (final NumberFormatException | NullPointerException ignored) {
        }
        return 0.0;
    }

    public void setSeasonPassPrice(final String seasonPassPrice) {
        this.seasonPassPrice = seasonPassPrice;
    }

    public String getSeasonPassStartZones() {
        return seasonPassStartZones;
    }

    public void setSeasonPassStartZones(final String seasonPassStartZones) {
        this.seasonPassStartZones = seasonPassStartZones;
    }

    public String getSeasonPassEndZones() {
        return seasonPassEndZones;
    }

    public void setSeasonPassEndZones(final String seasonPassEndZones) {
        this.seasonPassEndZones = seasonPassEndZones;
    }

    public String getSeasonPassZones() {
        return seasonPassZones;
    }

    public void setSeasonPassZones(final String seasonPassZones) {
        this.seasonPassZones = seasonPassZones;
    }

    public String getSeasonPassAutoreload() {
        return seasonPassAutoreload;
    }

    public boolean isSeasonPassAutoreload() {
        // Same rule as isSeasonPass: only "Y" in either case counts as true.
        return "Y".equalsIgnoreCase(seasonPassAutoreload);
    }

    public void setSeasonPassAutoreload(final String seasonPassAutoreload) {
        this.seasonPassAutoreload = seasonPassAutoreload;
    }



    public String getSeasonPassName() {
        return seasonPassName;
    }

    public void setSeasonPassName(final String seasonPassName) {
        this.seasonPassName = seasonPassName;
    }

    /**
     * Matching is by lower-cased substring, and the first branch that matches wins, so the order
     * of the checks decides overlapping texts.
     */
    public CardType getCardTypeAsCardType() {
        // Any text containing "voksen" is settled inside this branch: "personligt" is checked
        // before "flex", then "ung", and anything else gives AdultAnonymous.
        if (this.getCardType().toLowerCase().contains("voksen")) {
            if (this.getCardType().toLowerCase().contains("personligt")) {
                return CardType.AdultPersonal;
            } else if (this.getCardType().toLowerCase().contains("flex")) {
                return CardType.AdultFlex;
            } else if (this.getCardType().toLowerCase().contains("ung")) {
                // Reached only when the text also contains "voksen", so text with "ung" alone
                // falls through to the final default.
                return CardType.YoungPersonal;
            } else {
                return CardType.AdultAnonymous;
            }
        } else if (this.getCardType().toLowerCase().contains("barn")) {
            if (this.getCardType().toLowerCase().contains("personligt")) {
                return CardType.ChildPersonal;
            } else if (this.getCardType().toLowerCase().contains("flex")) {
                return CardType.ChildFlex;
            } else {
                return CardType.ChildAnonymous;
            }
        } else if (this.getCardType().toLowerCase().contains("pensionist") && this.getCardType().toLowerCase().contains("personligt")) {
            return CardType.SeniorPersonal;
        }

        // Text matching none of the branches, such as an empty string, gives AdultAnonymous, the
        // same as an anonymous adult card.
        return CardType.AdultAnonymous;
    }

    public String getManualReloadAmount() {
        return manualReloadAmount;
    }

    public void setManualReloadAmount(final String manualReloadAmount) {
        this.manualReloadAmount = manualReloadAmount;
    }

    /**
     * Same as the automatic reload amount: null when unset, NumberFormatException on text that
     * does not parse.
     */
    public Double getManualReloadAmountAsDboule() {

        if (this.getManualReloadAmount() != null) {
            return Double.parseDouble(this.getManualReloadAmount());
        }
        return null;

    }

    public String getAutomaticReloadOnTheWay() {
        return automaticReloadOnTheWay;
    }

    public void setAutomaticReloadOnTheWay(String automaticReloadOnTheWay) {
        this.automaticReloadOnTheWay = automaticReloadOnTheWay;
    }

    public Long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Long validUntil) {
        this.validUntil = validUntil;
    }
}
