/*
 * Shows the live heart-rate panel. The layout is inflated once in onCreateView. After that,
 * showStrapData fills it with beats per minute, that rate as a percentage of a stored maximum
 * heart rate, and the ΔRR value, and disconnectedStrap replaces all three with dashes. Both update
 * methods return early until the view exists, so updates that arrive before onCreateView are
 * dropped.
 */
package com.talbetix.hr_monitor.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.util.AHRMLocale;

/**
 * Fragment for displaying of first panel.
 */
public class AHRMRecordMainFragment extends Fragment {

    private View mRootView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_record_main, container, false);

        return mRootView;
    }

    /**
     * Displays strap data of the current time.
     *
     * @param strapData {@link AHRMStrapData}
     */
    public void showStrapData(final AHRMStrapData strapData) {
        // mRootView is only set in onCreateView, so a call made before the view is inflated does
        // nothing.
        if (mRootView == null) {
            return;
        }

        if (strapData == null) {
            return;
        }

        int maxHr = (int) AHRMDataStorage.restoreData("MAX_HR_KEY");
        // The bpm is rounded as a share of the stored maximum, for example 150 bpm against a
        // maximum of 190 gives 78.9, shown as 79. A zero maximum shows 0 instead of dividing by
        // zero.
        int percentage = maxHr != 0 ? (int) Math.round(strapData.getBpm() / (double) maxHr * 100) : 0;
        ((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText(String.format(AHRMLocale.getDefault(), "%d", strapData.getBpm()));
        ((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText(String.format(AHRMLocale.getDefault(), "%d %%", percentage));
        ((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText(String.format(AHRMLocale.getDefault(),
                "\u0394RR = %d ms", strapData.getDeltaRR()));
    }

    /**
     * Hides information in first panel after disconnection.
     */
    @SuppressLint("SetTextI18n")
    public void disconnectedStrap() {
        // Same guard as showStrapData: before the view exists there are no text views to reset.
        if (mRootView == null) {
            return;
        }
        ((TextView) mRootView.findViewById(R.id.statistic_bpm_1)).setText("- -");
        ((TextView) mRootView.findViewById(R.id.statistic_percentage_1)).setText("- - %");
        ((TextView) mRootView.findViewById(R.id.statistic_rr_1)).setText("\u0394RR = - - ms");
    }
}
