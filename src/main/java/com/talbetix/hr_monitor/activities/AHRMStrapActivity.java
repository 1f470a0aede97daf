/*
 * Shows the strap stored under PERIPHERAL_KEY and offers a button that opens AHRMScanActivity for
 * a result. Whatever result comes back, the text is rebuilt from storage, so a new pairing appears
 * at once.
 */
package com.talbetix.hr_monitor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

/**
 * Shows the paired strap, or that there is none, and pairs another one through the scan screen.
 */
public class AHRMStrapActivity extends AppCompatActivity {

    /**
     * Matched in onActivityResult; the result code itself is not checked.
     */
    private static final int REQUEST_PAIRING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_strap);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        findViewById(R.id.pairButton).setOnClickListener(v ->
                startActivityForResult(new Intent(this, AHRMScanActivity.class), REQUEST_PAIRING));
        showStrap();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the scan screen refreshes the text, including one that was cancelled.
        if (requestCode == REQUEST_PAIRING) {
            showStrap();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showStrap() {
        TextView strapTextView = findViewById(R.id.strapTextView);
        // Null when no strap has been paired, which shows R.string.no_device instead of details.
        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        if (peripheral == null) {
            strapTextView.setText(R.string.no_device);
            return;
        }
        // R.string.strap_details takes eight arguments in this order: name, address, manufacturer,
        // model, serial, firmware, hardware, software.
        strapTextView.setText(getString(R.string.strap_details, peripheral.getName(), peripheral.getAddress(),
                peripheral.getManufactureName(), peripheral.getModelNumber(), peripheral.getSerialNumber(),
                peripheral.getFirmwareRevision(), peripheral.getHardwareRevision(), peripheral.getSoftwareRevision()));
    }
}
