package com.talbetix.hr_monitor.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

/**
 *  Adapter for the {@link android.support.v4.view.ViewPager} with the record panels.
 */

public class AHRMRecordPagerAdapter extends FragmentPagerAdapter {

    private AHRMRecordMainFragment mFirstPanelFragment;
    private AHRMRecordStatisticFragment mSecondPanelFragment;
    private AHRMRecordRRFragment mThirdPanelFragment;

    private static final int NUM_FRAGMENTS = 3;

    /**
     * All three panels are created once here. getItem returns these same instances rather than new
     * ones, so the references used below point at the panels this adapter supplied, or at the
     * restored ones that instantiateItem hands the pager.
     */
    public AHRMRecordPagerAdapter(FragmentManager fm) {
        super(fm);
        mFirstPanelFragment = new AHRMRecordMainFragment();
        mSecondPanelFragment = new AHRMRecordStatisticFragment();
        mThirdPanelFragment = new AHRMRecordRRFragment();
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return mFirstPanelFragment;
            case 1:
                return mSecondPanelFragment;
            case 2:
                return mThirdPanelFragment;
            // getCount keeps positions within 0..2. Any other position falls back to the first
            // panel.
            default:
                return mFirstPanelFragment;
        }
    }

    /**
     * After the activity is recreated the pager shows the restored panels, not those made in the
     * constructor, so the references below follow whichever panel is shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        if (position == 0) {
            mFirstPanelFragment = (AHRMRecordMainFragment) fragment;
        } else if (position == 1) {
            mSecondPanelFragment = (AHRMRecordStatisticFragment) fragment;
        } else if (position == 2) {
            mThirdPanelFragment = (AHRMRecordRRFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return NUM_FRAGMENTS;
    }

    /**
     * Update statistic data during record
     *
     * @param duration in sec. For calculation of TRIMP and CR10
     * @param strapData {@link AHRMStrapData}
     * @param strapZones {@link AHRMStrapZones}
     */
    public void showStrapData(int duration, final AHRMStrapData strapData, final AHRMStrapZones strapZones) {

        // Each panel ignores the call itself while its view does not exist yet.
        if (mFirstPanelFragment != null) {
            mFirstPanelFragment.showStrapData(strapData);
        }
        if (mSecondPanelFragment != null) {
            mSecondPanelFragment.showStrapData(duration, strapData, strapZones);
        }
        if (mThirdPanelFragment != null) {
            mThirdPanelFragment.updateData(strapData);
        }
    }

    /**
     * Handle state when strap gets disconnected
     */
    public void disconnected() {
        // Only the first panel has a disconnected state. The other two keep showing their last
        // values.
        if (mFirstPanelFragment == null) {
            return;
        }
        mFirstPanelFragment.disconnectedStrap();
    }
}
