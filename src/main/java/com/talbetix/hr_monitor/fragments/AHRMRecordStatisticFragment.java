/*
 * Fills the statistics panel with the maximum, average and minimum bpm and the calories from the
 * strap data. When zones and a non-zero duration are supplied, it also shows TRIMP from the zones
 * and CR10, which is TRIMP per minute.
 */
package com.talbetix.hr_monitor.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.util.AHRMLocale;

import java.util.Locale;

/**
 * Fragment for displaying of second panel.
 */
public class AHRMRecordStatisticFragment extends Fragment {

    private View mRootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_record_statistic, container, false);
        return mRootView;
    }

    /**
     * Displays strap data of the current time.
     *
     * @param duration in sec. For calculation of TRIMP and CR10
     * @param strapData {@link AHRMStrapData}
     * @param strapZones {@link AHRMStrapZones}
     */
    public void showStrapData(final int duration, final AHRMStrapData strapData, final AHRMStrapZones strapZones) {

        // The view exists only after onCreateView, so earlier calls are ignored.
        if (mRootView == null) {
            return;
        }

        if (strapData == null) {
            return;
        }

        ((TextView) mRootView.findViewById(R.id.statistic_max)).setText(String.format(AHRMLocale.getDefault(),"%d", strapData.getMaxBpm()));
        ((TextView) mRootView.findViewById(R.id.statistic_avg)).setText(String.format(AHRMLocale.getDefault(),"%d", strapData.getAvgBpm()));
        ((TextView) mRootView.findViewById(R.id.statistic_min)).setText(String.format(AHRMLocale.getDefault(),"%d", strapData.getMinBpm()));
        ((TextView) mRootView.findViewById(R.id.statistic_cal)).setText(String.format(AHRMLocale.getDefault(),"%.0f", strapData.getCalories()));

        // These returns come after the basic values are written. Without zones, or with a zero
        // duration, TRIMP and CR10 keep their previous text, and the zero check also keeps the
        // CR10 division from dividing by zero.
        if (strapZones == null) {
            return;
        }
        if (duration == 0) {
            return;
        }

        int trimp = strapZones.getTrimp(duration);
        ((TextView) mRootView.findViewById(R.id.statistic_trimp)).setText(String.format(AHRMLocale.getDefault(),"%d", trimp));
        // Duration is converted to minutes as a double. For example, TRIMP 60 over 1800 s (30 min)
        // gives 2.0. The result is formatted with an English locale, so it always uses a decimal
        // point.
        double cr10 = trimp / (duration/60d);
        ((TextView) mRootView.findViewById(R.id.statistic_cr10)).setText(String.format(Locale.ENGLISH,"%.1f", cr10));
    }
}
