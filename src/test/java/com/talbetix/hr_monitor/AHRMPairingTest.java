/*
 * Robolectric tests for pairing from the scan screen, the strap details screen and the main
 * screen's connection life cycle. The pairing tests start main with no stored strap and follow the
 * Pair button to the scan list. They tap the single device and check what ends up under
 * PERIPHERAL_KEY. The connection test stores a strap first, then drops the link at set moments and
 * reads the connect menu title to see each state.
 */
package com.talbetix.hr_monitor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import com.talbetix.hr_monitor.activities.AHRMMainActivity;
import com.talbetix.hr_monitor.activities.AHRMScanActivity;
import com.talbetix.hr_monitor.activities.AHRMStrapActivity;
import com.talbetix.hr_monitor.ble.AHRMBluetoothService;
import com.talbetix.hr_monitor.ble.AHRMGattAttributes;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.stubs.AHRMStandInStrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pair a strap, strap screen, connect, disconnect, reconnect. */
@RunWith(RobolectricTestRunner.class)
public class AHRMPairingTest {

    /**
     * Taps Pair and checks that the scan list holds exactly the host's strap. It then taps that
     * row and gives the looper one second for connect, discovery, reads and the success broadcast.
     */
    private AHRMScanActivity pairFromTheNoDeviceDialog(AHRMMainActivity main) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AHRMHost.idle(0);
        AHRMScanActivity scan = AHRMHost.follow(main, AHRMScanActivity.class).get();
        ListView devices = scan.findViewById(R.id.devicesListView);
        assertEquals(1, devices.getAdapter().getCount());
        assertEquals("HR Strap\n" + AHRMHost.ADDRESS, devices.getAdapter().getItem(0));
        devices.performItemClick(null, 0, 0);
        AHRMHost.idle(1);
        return scan;
    }

    @Test
    public void pairingStoresTheStrapAndConnects() {
        new AHRMHost(true);
        AHRMMainActivity main = AHRMHost.startMain().get();
        AHRMScanActivity scan = pairFromTheNoDeviceDialog(main);

        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        assertEquals("HR Strap", peripheral.getName());
        assertEquals(AHRMHost.ADDRESS, peripheral.getAddress());
        assertEquals(AHRMStandInStrap.MANUFACTURER, peripheral.getManufactureName());
        assertEquals(AHRMStandInStrap.MODEL, peripheral.getModelNumber());
        assertEquals(AHRMStandInStrap.HARDWARE, peripheral.getHardwareRevision());
        assertTrue(scan.isFinishing());
        assertEquals(main.getString(R.string.disconnect), AHRMHost.menuTitle(main, R.id.action_connect));
    }

    @Test
    public void aStrapThatRefusesOneReadStillPairsWithItsOtherDetailsAndRates() {
        AHRMHost host = new AHRMHost(true);
        host.strap.setUnreadable(AHRMGattAttributes.UUID_MANUFACTURE_NAME);
        AHRMMainActivity main = AHRMHost.startMain().get();
        pairFromTheNoDeviceDialog(main);

        AHRMPeripheral peripheral = (AHRMPeripheral) AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY);
        assertEquals(AHRMStandInStrap.MODEL, peripheral.getModelNumber());
        assertEquals(AHRMStandInStrap.HARDWARE, peripheral.getHardwareRevision());
        AHRMHost.idle(2);
        assertEquals("72", AHRMHost.text(main, R.id.statistic_bpm_1));
    }

    @Test
    public void aDeviceWithoutHeartRateIsRefused() {
        new AHRMHost(false);
        AHRMMainActivity main = AHRMHost.startMain().get();
        AHRMScanActivity scan = pairFromTheNoDeviceDialog(main);

        assertEquals(main.getString(R.string.not_hr_device), ShadowToast.getTextOfLatestToast());
        assertNull(AHRMDataStorage.restoreData(AHRMDataStorage.PERIPHERAL_KEY));
        assertFalse(scan.isFinishing());
        assertEquals(main.getString(R.string.connect), AHRMHost.menuTitle(main, R.id.action_connect));
    }

    @Test
    public void strapScreenShowsTheStoredStrapOrNone() {
        AHRMHost host = new AHRMHost(true);
        AHRMMainActivity main = AHRMHost.startMain().get();
        shadowOf(main).clickMenuItem(R.id.action_connection);
        AHRMStrapActivity none = AHRMHost.follow(main, AHRMStrapActivity.class).get();
        assertEquals(main.getString(R.string.no_device), AHRMHost.text(none, R.id.strapTextView));

        host.storePairedStrap();
        shadowOf(main).clickMenuItem(R.id.action_connection);
        AHRMStrapActivity strap = AHRMHost.follow(main, AHRMStrapActivity.class).get();
        String details = AHRMHost.text(strap, R.id.strapTextView);
        assertTrue(details, details.contains("Name: HR Strap") && details.contains("Address: " + AHRMHost.ADDRESS));

        strap.findViewById(R.id.pairButton).performClick();
        assertEquals(AHRMScanActivity.class.getName(), shadowOf(strap).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void connectsOnStartReconnectsAfterADropAndDisconnectsFromTheMenu() {
        AHRMHost host = new AHRMHost(true);
        host.storePairedStrap();
        AHRMMainActivity main = AHRMHost.startMain().get();
        assertEquals(main.getString(R.string.disconnect), AHRMHost.menuTitle(main, R.id.action_connect));
        AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.connecting), shadowOf(connecting).getMessage().toString());
        assertFalse(connecting.isShowing());

        AHRMHost.idle(2);
        host.strap.dropLink();
        AHRMHost.idle(0);
        assertEquals(main.getString(R.string.device_terminated), ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.connect), AHRMHost.menuTitle(main, R.id.action_connect));
        assertEquals("0", AHRMHost.text(main, R.id.statistic_bpm_1));

        AHRMHost.idle(3);
        assertEquals(main.getString(R.string.disconnect), AHRMHost.menuTitle(main, R.id.action_connect));

        // A drop while the setup steps still wait: none of them reports the strap connected.
        host.strap.dropLink();
        // Fires once on the next services-discovered broadcast and drops the link again mid-setup.
        // The menu must then read Connect until the following retry reconnects.
        main.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                context.unregisterReceiver(this);
                host.strap.dropLink();
            }
        }, new IntentFilter(AHRMBluetoothService.ACTION_GATT_SERVICES_DISCOVERED));
        AHRMHost.idle(3);
        assertEquals(main.getString(R.string.connect), AHRMHost.menuTitle(main, R.id.action_connect));
        AHRMHost.idle(3);
        assertEquals(main.getString(R.string.disconnect), AHRMHost.menuTitle(main, R.id.action_connect));

        // A menu disconnect switches the title back to Connect at once, without idling the looper.
        shadowOf(main).clickMenuItem(R.id.action_connect);
        assertEquals(main.getString(R.string.connect), AHRMHost.menuTitle(main, R.id.action_connect));
    }
}
