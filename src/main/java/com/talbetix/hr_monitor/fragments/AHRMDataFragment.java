/*
 * Contract for the pager panels: take full or short strap data together with heart rate zones, and
 * clear what they show.
 */
package com.talbetix.hr_monitor.fragments;

import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;

interface AHRMDataFragment
{
	void showStrapData  ( AHRMStrapData strapData, AHRMStrapZones zones );
	void showShortData  ( AHRMStrapData strapData, AHRMStrapZones zones );
	void resetData      ();
}
