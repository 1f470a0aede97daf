/*
 * Builds the checkable list of stored files from the JSON that AHRMFilesStorage keeps in the app's
 * shared preferences. The share button sends the URIs of the checked files through the system
 * chooser as one multi-file send.
 */
package com.talbetix.hr_monitor.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.adapters.AHRMFilesAdapter;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * Lists the stored files by day with check boxes and shares the checked ones.
 */
public class AHRMSelectFilesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_files);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With nothing stored the string is null, and Gson then returns null, so the adapter
        // receives null.
        String json = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                .getString(AHRMFilesStorage.kFileStorage, null);
        AHRMFilesAdapter adapter = new AHRMFilesAdapter(this, new Gson().fromJson(json, AHRMFilesStorage.class));
        ((ListView) findViewById(R.id.filesListView)).setAdapter(adapter);

        findViewById(R.id.shareButton).setOnClickListener(v -> {
            ArrayList<Uri> uris = adapter.getSelectedURIFiles(this);
            // With nothing checked, no chooser opens and only a toast is shown.
            if (uris.isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
                return;
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The wildcard type allows files of any kind in the one send.
            shareIntent.setType("*/*");
            startActivity(Intent.createChooser(shareIntent, "Upload files ..."));
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
