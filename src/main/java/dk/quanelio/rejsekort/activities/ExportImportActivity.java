/*
 * Screen that exports stored data to a CSV file and backs up the database to a file, both through
 * an ExportData helper made in onCreate. Each button builds a date-stamped filename, calls
 * ExportData and reports either the resulting path or the IOException message in a toast. A shared
 * Uri is carried across activity recreation through the saved instance state bundle.
 */
package dk.quanelio.rejsekort.activities;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dk.quanelio.rejsekort.R;
import dk.quanelio.rejsekort.database.ExportData;
import dk.quanelio.rejsekort.fragments.OverviewFragment;

import java.io.IOException;
import java.util.Date;

/**
 * The export/backup/restore Activity
 */

public class ExportImportActivity extends AppCompatActivity {
    private static final String TAG = ExportImportActivity.class.getSimpleName();
    /**
     * Bundle key under which sharedUri is saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String SHARED_FILENAME = "SHARED_FILENAME";

    private RadioButton radioButtonCommaDelimiter;
    private RadioButton radioButtonSemicolonDelimiter;

    private TextView textViewCsvDescription;
    private TextView textViewBackupDbDescription;
    private TextView textViewRestoreDbDescription;

    private Button buttonRunCsv;
    private Button buttonRunBackupDb;

    private EditText editTextRestoreDbFilename;
    private ExportData exportData;

    private Uri sharedUri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before the description texts below, which embed exportData.getPath().
        exportData = new ExportData(this);


        setTitle(R.string.action_export_data);
        setContentView(R.layout.activity_export);


        radioButtonCommaDelimiter = (RadioButton) findViewById(R.id.radioButtonCommaDelimiter);
        radioButtonSemicolonDelimiter = (RadioButton) findViewById(R.id.radioButtonSemicolonDelimiter);
        textViewCsvDescription = (TextView) findViewById(R.id.textViewExportToCsvDescription);
        textViewBackupDbDescription = (TextView) findViewById(R.id.textViewBackupDbDescription);
        textViewRestoreDbDescription = (TextView) findViewById(R.id.textViewRestoreDbDescription);

        buttonRunBackupDb = (Button) findViewById(R.id.buttonDoBackup);
        buttonRunBackupDb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Button Backup Db clicked");
                backupDb();
            }
        });

        buttonRunCsv = (Button) findViewById(R.id.buttonDoExportToCsv);

        buttonRunCsv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Button Run Csv clicked");
                exportToCsv();
            }
        });


        // Each description is formatted with the location reported by ExportData, so the user sees
        // where the files go.
        textViewCsvDescription.setText(getString(R.string.export_to_csv_description, exportData.getPath()));
        textViewBackupDbDescription.setText(getString(R.string.backup_db_description, exportData.getPath()));
        textViewRestoreDbDescription.setText(getString(R.string.restore_db_description, exportData.getPath()));

        // A null bundle means a fresh start, so sharedUri stays null.
        if (savedInstanceState != null) {
            sharedUri = savedInstanceState.getParcelable(SHARED_FILENAME);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        Log.d(TAG, "SaveInstanceState, sharedUri is " + sharedUri);

        // Stored under SHARED_FILENAME before calling super; onCreate reads the same key back.
        savedInstanceState.putParcelable(SHARED_FILENAME, sharedUri);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The title is set again on every resume, not only in onCreate.
        setTitle(R.string.action_export_data);
    }

    private void exportToCsv() {
        // The name is rejsekort-export- plus the current time as OverviewFragment's file date
        // format renders it, then .csv.
        String filename = "rejsekort-export-" + OverviewFragment.Companion.getDATE_FILE_FORMAT().format(new Date()) + ".csv";
        // Semicolon is the default; only a checked comma button switches it, so if neither button
        // is checked the export still uses semicolons.
        String delim = ";";

        if (radioButtonCommaDelimiter.isChecked()) {
            delim = ",";
        }

        try {
            // exportCSV writes the file and returns its Uri, whose full string goes into the
            // success message.
            Uri path = exportData.exportCSV(filename, delim);
            String text = getString(R.string.file_exported, path.toString());
            Toast msg = Toast.makeText(this, text, Toast.LENGTH_LONG);
            msg.show();

        } catch (IOException e) {
            // The stack trace goes to the log and only the exception message is shown, briefly.
            e.printStackTrace();
            Toast msg = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
            msg.show();
        }

    }



    private void backupDb() {

        // Same date-stamped naming as the CSV export, with a .db extension.
        String filename = "rejsekort-backup-" + OverviewFragment.Companion.getDATE_FILE_FORMAT().format(new Date()) + ".db";

        try {
            Uri path = exportData.backupDbToSD(this, filename);
            // getEncodedPath shows only the path part of the Uri, while the CSV toast shows the
            // whole Uri string.
            String text = getString(R.string.backup_success, path.getEncodedPath());
            Toast msg = Toast.makeText(this, text, Toast.LENGTH_LONG);
            msg.show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast msg = Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT);
            msg.show();
        }
    }

}
