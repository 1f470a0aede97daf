package com.talbetix.hr_monitor.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

public class AHRMMainPagerAdapter extends FragmentStatePagerAdapter
{
	private AHRMFragment         mFirstPanelFragment;
	private AHRMSecondFragment   mSecondPanelFragment;

	private static final int NUM_ITEMS = 2;

	/**
	 * Both panels are created once here, so updates pushed through this adapter reach the same
	 * instances getItem returns, or the restored ones that instantiateItem hands the pager.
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

	/**
	 * After the activity is recreated the pager shows the restored panels, not those made in the
	 * constructor, so updates are pushed to whichever panel is shown.
	 */
	@Override
	public Object instantiateItem( ViewGroup container, int position )
	{
		Fragment fragment = (Fragment) super.instantiateItem( container, position );
		if( position == 0 )
			mFirstPanelFragment = (AHRMFragment) fragment;
		else if( position == 1 )
			mSecondPanelFragment = (AHRMSecondFragment) fragment;
		return fragment;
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
