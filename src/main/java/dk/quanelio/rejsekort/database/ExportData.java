package dk.quanelio.rejsekort.database;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Module to support exporting of data to SD card. These is exporting data to
 * CSV file and backup sql lite db
 */
public class ExportData {

    private static final String TAG = "ExportData";

    private final Context context;

    private final RejsekortStorage db;

    public ExportData(Context context) {
        this.context = context;
        this.db = RejsekortStorage.getInstance(context);

    }

    /**
     * Exports all carddata and activity history to a CSV file on external storage
     *
     * @param filename File name of the file also includes suffix (.csv)
     * @param delimiter Column delimiter
     * @return Uri to created file in file scheme
     * @throws java.io.IOException
     */
    public Uri exportCSV(String filename, String delimiter) throws IOException {

        // createNewFile does nothing if the file exists. FileWriter then truncates it, so a
        // repeated export replaces the old file.
        File file = this.getFile(filename);
        file.createNewFile();
        try (FileWriter fw = new FileWriter(file)) {

            // The file holds two sections in this order, separated by a blank line. Each section
            // starts with a "#" marker line and then a quoted header row.
            this.writeCardData(fw, delimiter);
            fw.write("\n");
            this.writeActivityHistory(fw, delimiter);

            fw.flush();
            fw.close();
        }

        return Uri.fromFile(file);
    }

    /**
     * Resolves a filename against the external storage path
     *
     * @param filename Name of file (should end with a suffix)
     * @return File pointer (not necessary create) that should be the output
     */
    public File getFile(String filename) {
        File path = new File(this.getPath(), "");
        if (!path.exists()) {
            // The result of mkdirs is ignored. If it fails, the error surfaces when the file is
            // created or opened.
            path.mkdirs();
        }
        return new File(path, filename);
    }

    /**
     * Gets the path to SD card
     *
     * @return File path
     */
    public String getPath() {
        // All exports and backups go directly into the root of external storage.
        return Environment.getExternalStorageDirectory().getPath();
    }

    private void writeCardData(FileWriter fw, String delimiter) throws IOException {
        fw.write("#CARDDATA\n");
        // This header has 15 columns, which must stay in the same order as the fields appended in
        // cardDataToCsv.
        fw.write("\"Id\"" + delimiter + "\"CardName\"" + delimiter + "\"PublicCardNo\""
                + delimiter + "\"CardElectronicNo\"" + delimiter + "\"CardType\""
                + delimiter + "\"CardHolder\"" + delimiter + "\"Balance\"" + delimiter
                + "\"DiscountLevelBelt\"" + delimiter + "\"DiscountLevelEast\""
                + delimiter + "\"DiscountLevelWest\"" + delimiter
                + "\"ManualReloadPending\"" + delimiter + "\"AutomaticReloadAmount\""
                + delimiter + "\"AutomaticReloadAt\"" + delimiter
                + "\"LatestClientUpdate\"" + delimiter + "\"LatestServerUpdate\"\n");
        for (CarddataItem cardItem : db.getCards(false)) {
            String data = cardDataToCsv(cardItem, delimiter);
            Log.v(TAG, data);
            fw.write(data + "\n");
        }
    }

    private void writeActivityHistory(FileWriter fw, String delimiter) throws IOException {
        fw.write("#ACTIVITYHISTORY\n");
        // This header has 8 columns, matching the order of fields in activityHistoryToCsv.
        fw.write("\"Id\"" + delimiter + "\"CardDataId\"" + delimiter + "\"ActivityType\""
                + delimiter + "\"StartDate\"" + delimiter + "\"StartPlace\"" + delimiter
                + "\"EndDate\"" + delimiter + "\"EndPlace\"" + delimiter + "\"Price\"\n");
        for (ActivityHistoryItem ahi : db.getActivityHistoryItems(null)) {
            String ahiData = activityHistoryToCsv(ahi, delimiter);
            Log.v(TAG, ahiData);
            fw.write(ahiData + "\n");
        }
    }

    /**
     * Id and Balance are unquoted and every other field is quoted. StringBuilder appends a null
     * object as the text null, whereas null dates become an empty quoted field "".
     */
    private static String cardDataToCsv(CarddataItem cardItem, String delimiter) {
        StringBuilder builder = new StringBuilder();
        builder.append(cardItem.getId());
        builder.append(delimiter).append("\"").append(cardItem.getCardName()).append("\"");
        builder.append(delimiter).append("\"").append(cardItem.getPublicCardNo())
                .append("\"");
        builder.append(delimiter).append("\"").append(cardItem.getCardElectronicNo())
                .append("\"");
        builder.append(delimiter).append("\"").append(cardItem.getCardType()).append("\"");
        builder.append(delimiter).append("\"").append(cardItem.getCardholder())
                .append("\"");
        builder.append(delimiter).append(cardItem.getBalance());
        builder.append(delimiter).append("\"")
                .append(cardItem.getDiscountLevelBelt()).append("\"");
        builder.append(delimiter).append("\"")
                .append(cardItem.getDiscountLevelEast()).append("\"");
        builder.append(delimiter).append("\"")
                .append(cardItem.getDiscountLevelWest()).append("\"");
        builder.append(delimiter).append("\"")
                .append(cardItem.getManualReloadPending()).append("\"");
        builder.append(delimiter).append("\"")
                .append(cardItem.getAutomaticReloadAmount()).append("\"");
        builder.append(delimiter).append("\"")
                .append(cardItem.getAutomaticReloadAt()).append("\"");
        // Both dates use the shared server-update format from OverviewFragment, so the CSV shows
        // the same text as the overview screen.
        builder.append(delimiter)
                .append("\"")
                .append(cardItem.getLatestClientUpdateAsDate() == null ? "" : OverviewFragment.Companion
                        .getDATE_TIME_SERVER_UPDATE_FORMAT().format(
                                cardItem.getLatestClientUpdateAsDate())).append("\"");
        builder.append(delimiter)
                .append("\"")
                .append(cardItem.getLatestServerUpdateAsDate() == null ? "" : OverviewFragment.Companion
                        .getDATE_TIME_SERVER_UPDATE_FORMAT().format(
                                cardItem.getLatestServerUpdateAsDate())).append("\"");
        return builder.toString();
    }

    private static String activityHistoryToCsv(ActivityHistoryItem ahi, String delimiter) {
        StringBuilder builder = new StringBuilder();
        builder.append(ahi.getId()).append(delimiter);
        builder.append(ahi.getCarddataId()).append(delimiter);
        builder.append("\"").append(ahi.getActivityType()).append("\"").append(delimiter);

        builder.append("\"")
                .append(ahi.getStartDateAsDate() == null ? "" : OverviewFragment.Companion
                        .getDATE_TIME_SERVER_UPDATE_FORMAT().format(
                                ahi.getStartDateAsDate())).append("\"").append(delimiter);
        builder.append("\"").append(ahi.getStartPlace()).append("\"").append(delimiter);
        builder.append("\"")
                .append(ahi.getEndDateAsDate() == null ? "" : OverviewFragment.Companion
                        .getDATE_TIME_SERVER_UPDATE_FORMAT().format(
                                ahi.getEndDateAsDate())).append("\"").append(delimiter);
        builder.append("\"").append(ahi.getEndPlace()).append("\"").append(delimiter);
        builder.append("\"").append(ahi.getPriceAsDoubleInKr()).append("\"");
        return builder.toString();
    }

    /**
     * Exports the SQLite database to file on SD card
     *
     * @param context Application context used to get databases location
     * @param filename File name of the file also includes suffix (.db)
     * @return URI of where the db file has been saved
     * @throws java.io.IOException
     */
    public Uri backupDbToSD(Context context, String filename) throws IOException {
        // The path is taken from the open storage helper rather than built by hand, so it follows
        // wherever the helper keeps its file.
        String internalDbPath = getDatabasePath(context);
        File internalDbFile = new File(internalDbPath);
        // FileOutputStream truncates an existing backup with the same name before the copy.
        File dbFile = this.getFile(filename);

        if (!internalDbFile.exists()) {
            throw new IOException("No database found at "
                    + Uri.fromFile(internalDbFile).getEncodedPath());
        }

        // This makes a byte-for-byte copy of the whole database file, from position 0 up to its
        // current size.
        try (FileChannel src = new FileInputStream(internalDbFile).getChannel();
             FileChannel dst = new FileOutputStream(dbFile).getChannel()) {
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        }

        return Uri.fromFile(dbFile);

    }

    /**
     * Restores the SQLite database from SD card file
     *
     * @param context Application context to restore to
     * @param file URI of the exported data file
     * @throws java.io.IOException
     */
    public void restoreDb(Context context, Uri file) throws IOException {
        // Only a file-scheme Uri whose path names a local file works here.
        File inFile = new File(file.getEncodedPath());
        Log.i(TAG, "Trying restore from " + inFile.getAbsolutePath());
        if (!inFile.exists()) {
            throw new IOException("No database found at "
                    + Uri.fromFile(inFile).getEncodedPath());
        }
        // The other overload closes the stream's channel, which also closes this FileInputStream.
        restoreDb(context, new FileInputStream(inFile));
    }

    /**
     * Restores the SQLite database from stream
     *
     * @param context Application context to restore to
     * @param in inputstream which contains SQLite db file
     * @throws java.io.IOException
     */
    public void restoreDb(Context context, FileInputStream in) throws IOException {

        // The path must be resolved before closeInstance. getDatabasePath goes through
        // RejsekortStorage.getInstance, so calling it afterwards would reach the storage again.
        String internalDbPath = getDatabasePath(context);
        File internalDbFile = new File(internalDbPath);
        Log.i(TAG, "Trying restore to " + internalDbFile.getAbsolutePath());

        // Close current database
        RejsekortStorage.closeInstance(context);

        // Opening this stream truncates the database file, which is why the storage instance was
        // closed first.
        try (FileChannel src = in.getChannel();
             FileChannel dst = new FileOutputStream(internalDbFile).getChannel()) {
            // The copy takes src.size() bytes, the whole input file, and writes them from the start of
            // the database file.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        }
    }

    /**
     * Gets the path to the database
     *
     * @param context Application context used to access database
     * @return Path to the database
     */
    public String getDatabasePath(Context context) {
        // Get path to DB
        String path = RejsekortStorage.getInstance(context).getWritableDatabase()
                .getPath();
        return path;
    }
}
