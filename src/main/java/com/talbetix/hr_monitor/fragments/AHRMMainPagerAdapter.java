package com.talbetix.hr_monitor.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

public class AHRMMainPagerAdapter extends FragmentStatePagerAdapter
{
	private AHRMFragment         mFirstPanelFragment;
	private AHRMSecondFragment   mSecondPanelFragment;

	private static final int NUM_ITEMS = 2;

	/**
	 * Both panels are created once here, so updates pushed through this adapter reach the same
	 * instances getItem returns.
	 */
	public AHRMMainPagerAdapter( FragmentManager fm )
	{
		super( fm );
		mFirstPanelFragment  = new AHRMFirstFragment();
		mSecondPanelFragment = new AHRMSecondFragment();
	}

	public void updateBarZones()
	{
	}

	@Override
	public Fragment getItem( int position )
	{
		switch( position )
		{
			case 0:
				return mFirstPanelFragment;
			case 1:
				return mSecondPanelFragment;
		}
		// Any position outside 0..1 falls back to the first panel.
		return mFirstPanelFragment;
	}

	public void showShortData( AHRMStrapData strapData, AHRMStrapZones zones )
	{
		mFirstPanelFragment.showShortData(  strapData, zones );
		mSecondPanelFragment.showShortData( strapData, zones );
	}

	public void resetData()
	{
		mFirstPanelFragment.resetData();
		mSecondPanelFragment.resetData();
	}

	public void updateRecords() {
		mSecondPanelFragment.updateRecordsList();
	}

	public void setConnected( boolean connected ) {
		mSecondPanelFragment.setConnected( connected );
	}

	@Override
	public int getCount()
	{
		return NUM_ITEMS;
	}
}
