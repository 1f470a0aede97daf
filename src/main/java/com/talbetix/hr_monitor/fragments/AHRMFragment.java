/*
 * Base for the pager panels, holding the inflated root view that subclasses fill.
 */
package com.talbetix.hr_monitor.fragments;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class AHRMFragment extends Fragment implements AHRMDataFragment
{
	public View mRootView;
}
