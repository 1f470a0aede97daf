/*
 * Shows saved records and the start button. The start button opens a recording only after
 * setConnected(true); otherwise it shows a toast. Tapping a row opens its details, and
 * long-pressing a row asks for confirmation and then broadcasts a delete request. The list is
 * reloaded from storage on every onResume, with the newest record first. The live-data overrides
 * are empty because this panel displays no strap data.
 */
package com.talbetix.hr_monitor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.activities.AHRMRecordActivity;
import com.talbetix.hr_monitor.activities.AHRMRecordDetailActivity;
import com.talbetix.hr_monitor.adapters.AHRMRecordsAdapter;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class AHRMSecondFragment extends AHRMFragment {
    /**
     * Starts false, so until another component calls setConnected(true) the start button only
     * shows the disconnected toast.
     */
    private boolean connected;
    /**
     * Stays null until records have been loaded. Both item listeners check it before use.
     */
    @Nullable private AHRMRecordsAdapter mAdapter;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_second, container, false);

        Button start = mRootView.findViewById(R.id.startButton);
        start.setOnClickListener(v -> {
            if (getActivity() == null) {
                return;
            }

            if (connected) {
                Intent intent = new Intent(getActivity(), AHRMRecordActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), getString(R.string.toast_disconnected), Toast.LENGTH_SHORT).show();
            }

        });

        ListView listView = mRootView.findViewById(R.id.recordsList);
        listView.setOnItemClickListener((parent, view, position, id) -> {

            if (mAdapter == null) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            // The record is passed to the detail screen as a JSON string under "kRecord".
            Gson gson = new Gson();
            AHRMRecord record = mAdapter.getItem(position);

            Intent detailIntent = new Intent(getActivity(), AHRMRecordDetailActivity.class);
            detailIntent.putExtra("kRecord", gson.toJson(record));
            startActivity(detailIntent);
        });

        // The returned value tells the list whether the long click was handled.
        listView.setOnItemLongClickListener((parent, view, position, id) -> deleteFiles(position));

        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateRecordsList();
    }

    public void updateRecordsList() {

        if(getActivity() == null) {
            return;
        }

        // When nothing is stored, the list keeps whatever adapter it already had.
        AHRMRecords records = (AHRMRecords) AHRMDataStorage.restoreData("RECORDS_KEY");

        if (records == null) {
            return;
        }

        // newest records first
        ArrayList<AHRMRecord> temp = new ArrayList<>(records.getRecords());
        // Only the copied list is reversed, so the order inside the stored records object is left
        // untouched.
        Collections.reverse(temp);
        mAdapter = new AHRMRecordsAdapter(getActivity(), temp);
        ((ListView) mRootView.findViewById(R.id.recordsList)).setAdapter(mAdapter);
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Deleting of files by long item click
     *
     * @param position selected item
     * @return true - item selected
     */
    private boolean deleteFiles(int position) {

        if (getActivity() == null) {
            return false;
        }

        if (position < 0) {
            return false;
        }

        if (mAdapter == null) {
            return false;
        }

        // The record is taken now, so confirming the dialog deletes the row that was pressed.
        final AHRMRecord record = mAdapter.getItem(position);

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_title)
                .setMessage(R.string.delete_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> delete(record))
                .setNegativeButton(R.string.cancel, null).show();

        // Returns true as soon as the dialog is shown, whether or not the user later confirms.
        return true;
    }

    private void delete(AHRMRecord record) {

        if (getActivity() == null) {
            return;
        }

        // Only files that are not null go into the list. A null record still sends the broadcast,
        // with an empty file list.
        ArrayList<File> files = new ArrayList<>();

        if (record != null) {
            File bpmFile = record.getLogFile();
            File rrFile = record.getLogRRFile();
            File pdfFile = record.getLogPDFFile();

            if (bpmFile != null) {
                files.add(bpmFile);
            }
            if (rrFile != null) {
                files.add(rrFile);
            }
            if (pdfFile != null) {
                files.add(pdfFile);
            }
        }

        Gson gson = new Gson();
        String json = gson.toJson(files);
        // This method only builds the request: whatever receives this broadcast action does the
        // actual deletion.
        Intent deleteIntent = new Intent("com.talbetix.hr_monitor.ACTION_FILES_DELETE");
        deleteIntent.putExtra("delete_list", json);
        deleteIntent.putExtra("kRecord", gson.toJson(record));
        getActivity().sendBroadcast(deleteIntent);
    }

    @Override
    public void resetData() { }

    @Override
    public void showShortData(AHRMStrapData strapData, AHRMStrapZones strapZones) { }

    @Override
    public void showStrapData(AHRMStrapData strapData, AHRMStrapZones strapZones) { }
}
