/*
 * Runs a live heart-rate recording session and saves it when the user stops. A Timer fires once
 * per second and hops to the UI thread, where it refreshes the pager panels, zone bars, zone
 * graphs and the plot from the shared mStrapData and mStrapZones. Meanwhile mGattUpdateReceiver
 * decodes heart-rate measurement packets into that same data. onCreate builds the views, restores
 * the file storage, registers the receiver and starts the timer. Confirming stop cancels the
 * timer, then writes log, RR and PDF files on a background thread and appends a record to the
 * stored records list; mRecordTimer being null marks that no recording is active.
 */
package com.talbetix.hr_monitor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.app.AHRMApplication;
import com.talbetix.hr_monitor.ble.AHRMGattAttributes;
import com.talbetix.hr_monitor.fragments.AHRMRecordPagerAdapter;
import com.talbetix.hr_monitor.model.AHRMPlotData;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMRecords;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;
import com.talbetix.hr_monitor.views.AHRMPlotZonesView;
import com.talbetix.hr_monitor.views.AHRMZonesGraphView;
import com.google.gson.Gson;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ConstantConditions")
public class AHRMRecordActivity extends AppCompatActivity {

    /**
     * Selectors passed to getPlotBoundary to pick the plot's fixed minimum, maximum or step.
     */
    private static final int TYPE_MIN = 1, TYPE_MAX = 2, TYPE_STEP = 3;

    @Nullable
    private AHRMRecordPagerAdapter mRecordPagerAdapter;
    @Nullable
    private AlertDialog mConnectionDialog;
    /**
     * Non-null only between startRecord and stopRecord; decodeStrapData drops packets and
     * onClickRecord(false) does nothing while it is null.
     */
    @Nullable
    private Timer mRecordTimer;
    /**
     * Replaced with a fresh object by every startRecord, so each session starts from empty data.
     */
    @Nullable
    private AHRMStrapData mStrapData;
    /**
     * Restored from SharedPreferences in restoreAppData and saved back in storeAppData;
     * createDataFile writes nothing while it is null.
     */
    @Nullable
    private AHRMFilesStorage filesStorage;
    @Nullable
    private AHRMStrapZones mStrapZones;

    /**
     * Built lazily by initColorBack once the plot grid has a size; while it is null, each
     * showStrapData call tries again.
     */
    @Nullable
    private AHRMPlotZonesView mPlotZonesView;

    @Nullable
    private XYPlot mPlot;
    /**
     * Collects the bpm points across ticks; the same object is attached to the saved record.
     */
    private AHRMPlotData mPlotData = new AHRMPlotData();

    /**
     * Wall-clock start of the session, in milliseconds, used to stamp the written files and the
     * record.
     */
    private long mStartRecordTime;
    /**
     * Tick counter: during tick n it holds n counting from 0, because it is incremented only after
     * that tick's display and plot work.
     */
    private int mSeconds;
    /**
     * Set on disconnect and cleared on connect; while true, every tick feeds a zero packet into
     * the decoder.
     */
    private boolean mTerminated;

    /**
     * Lists the same five actions that mGattUpdateReceiver branches on; an action added in one
     * place needs the other too.
     */
    private IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_CONNECT_SUCCESSFUL");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DEVICE_DISCONNECTED");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DID_NOTIFY_CHARACTERISTIC");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DEVICE_CONNECTING");
        intentFilter.addAction("com.talbetix.hr_monitor.ACTION_DEVICE_CLOSE");
        return intentFilter;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Button stopButton = findViewById(R.id.finishButton);
        // The label reads close only after the session has been saved, so that press just leaves;
        // before that the user must confirm the stop.
        stopButton.setOnClickListener(v -> {
            if (stopButton.getText().equals(getString(R.string.close))) {
                finish();
                return;
            }
            new AlertDialog.Builder(AHRMRecordActivity.this)
                    .setTitle(R.string.stop_title)
                    .setMessage(R.string.stop_message)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onClickRecord(false))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });

        // Has to run before any stop can happen, because createDataFile skips all writing when
        // filesStorage is null.
        restoreAppData();

        mRecordPagerAdapter = new AHRMRecordPagerAdapter(getSupportFragmentManager());
        ViewPager panelPager = findViewById(R.id.panelPager);
        panelPager.setAdapter(mRecordPagerAdapter);
        // Keeps every page alive off-screen, so each tick's update reaches all panels and not only
        // the visible one.
        panelPager.setOffscreenPageLimit(mRecordPagerAdapter.getCount());
        panelPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //empty
            }

            @Override
            public void onPageSelected(int position) {
                changePanelPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                //empty
            }
        });

        // Bars and plot are set up before onClickRecord(true), because the timer's ticks read
        // mPlot and the bar views.
        updateBarZones();
        initPlot();

        // Only broadcasts from senders holding BROADCAST_PERMISSION reach the receiver;
        // prepareToDestroy unregisters it.
        registerReceiver(mGattUpdateReceiver, makeIntentFilter(), AHRMApplication.BROADCAST_PERMISSION, null);

        // Recording starts as soon as the screen opens; the first tick comes one second later.
        onClickRecord(true);

        // apply keep_screen_on setting
        if ((boolean) AHRMDataStorage.restoreData("KEEP_SCREEN_ON_KEY")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // apply keep_screen_on setting
        if ((boolean) AHRMDataStorage.restoreData("KEEP_SCREEN_ON_KEY")) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // release keep_screen_on setting
        if ((boolean) AHRMDataStorage.restoreData("KEEP_SCREEN_ON_KEY")) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sends the toolbar up arrow through onBackPressed, so it asks for the same confirmation
        // before stopping.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Button stopButton = findViewById(R.id.finishButton);
        // Confirming stops and saves but stays on screen; once the button reads close, back leaves
        // normally.
        if (stopButton.getText().equals(getString(R.string.close))) {
            super.onBackPressed();
            return;
        }
        new AlertDialog.Builder(AHRMRecordActivity.this)
                .setTitle(R.string.stop_title)
                .setMessage(R.string.stop_message)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> onClickRecord(false))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onDestroy() {
        // Only stops the timer and drops the receiver; files are written only through
        // onClickRecord(false).
        prepareToDestroy();
        super.onDestroy();
    }

    @SuppressWarnings({"UnusedParameters", "UnnecessaryLocalVariable"})
    private void prepareToDestroy() {
        // Unregisters before stopping the timer, so no late packet arrives during teardown.
        unregisterReceiver(mGattUpdateReceiver);
        stopRecord();
    }

    /**
     * Zone settings are whole percentages of max HR. Example: MAX_HR 190 and ZONE4 90 give perc5
     * 0.9, and the top bar label shows Math.round(190 * 0.9) = 171. Each ZONEn percentage labels
     * bar n+1.
     */
    @SuppressWarnings("DuplicateExpressions")
    public void updateBarZones() {
        final int max = (int) AHRMDataStorage.restoreData("MAX_HR_KEY");
        // Casting to double before dividing by 100 keeps the fraction; with integer division 80 /
        // 100 would give 0.
        final double perc5 = (double) (int) (AHRMDataStorage.restoreData("ZONE4_KEY")) / 100;
        final double perc4 = (double) (int) (AHRMDataStorage.restoreData("ZONE3_KEY")) / 100;
        final double perc3 = (double) (int) (AHRMDataStorage.restoreData("ZONE2_KEY")) / 100;
        final double perc2 = (double) (int) (AHRMDataStorage.restoreData("ZONE1_KEY")) / 100;

        TextView percZone5 = findViewById(R.id.perc5_textView);
        TextView percZone4 = findViewById(R.id.perc4_textView);
        TextView percZone3 = findViewById(R.id.perc3_textView);
        TextView percZone2 = findViewById(R.id.perc2_textView);
        percZone5.setText(String.format(AHRMLocale.getDefault(), "%d", (int) AHRMDataStorage.restoreData("ZONE4_KEY")));
        percZone4.setText(String.format(AHRMLocale.getDefault(), "%d", (int) AHRMDataStorage.restoreData("ZONE3_KEY")));
        percZone3.setText(String.format(AHRMLocale.getDefault(), "%d", (int) AHRMDataStorage.restoreData("ZONE2_KEY")));
        percZone2.setText(String.format(AHRMLocale.getDefault(), "%d", (int) AHRMDataStorage.restoreData("ZONE1_KEY")));

        TextView barMaxHR = findViewById(R.id.bar_100_bpm);
        TextView barPerc5 = findViewById(R.id.bar_90_bpm);
        TextView barPerc4 = findViewById(R.id.bar_80_bpm);
        TextView barPerc3 = findViewById(R.id.bar_70_bpm);
        TextView barPerc2 = findViewById(R.id.bar_60_bpm);
        barMaxHR.setText(String.format(AHRMLocale.getDefault(), "%d", max));
        barPerc5.setText(String.format(AHRMLocale.getDefault(), "%d", Math.round(max * perc5)));
        barPerc4.setText(String.format(AHRMLocale.getDefault(), "%d", Math.round(max * perc4)));
        barPerc3.setText(String.format(AHRMLocale.getDefault(), "%d", Math.round(max * perc3)));
        barPerc2.setText(String.format(AHRMLocale.getDefault(), "%d", Math.round(max * perc2)));

        TextView zone0TextView = findViewById(R.id.zone0_textView);
        zone0TextView.setText((String) AHRMDataStorage.restoreData("ZONE0_NAME_KEY"));
        TextView zone1TextView = findViewById(R.id.zone1_textView);
        zone1TextView.setText((String) AHRMDataStorage.restoreData("ZONE1_NAME_KEY"));
        TextView zone2TextView = findViewById(R.id.zone2_textView);
        zone2TextView.setText((String) AHRMDataStorage.restoreData("ZONE2_NAME_KEY"));
        TextView zone3TextView = findViewById(R.id.zone3_textView);
        zone3TextView.setText((String) AHRMDataStorage.restoreData("ZONE3_NAME_KEY"));
        TextView zone4TextView = findViewById(R.id.zone4_textView);
        zone4TextView.setText((String) AHRMDataStorage.restoreData("ZONE4_NAME_KEY"));
    }

    /**
     * Fixes the bpm range at 40..220 in steps of 20 and starts with a 0..60 second window;
     * updatePlotData widens that window once the session passes a minute.
     */
    private void initPlot() {
        mPlot = findViewById(R.id.chart);

        mPlot.setPlotMargins(0, 0, 0, 0);
        mPlot.setPlotPadding(AHRMUtil.dpToPx(-10), AHRMUtil.dpToPx(-8), 0, AHRMUtil.dpToPx(-10));
        mPlot.setBackgroundPaint(null);
        mPlot.setBorderPaint(null);

        mPlot.getGraphWidget().setMargins(0, 0, 0, 0);
        mPlot.getGraphWidget().setPadding(AHRMUtil.dpToPx(20), 0, AHRMUtil.dpToPx(20), AHRMUtil.dpToPx(10));
        mPlot.getGraphWidget().setBackgroundPaint(null);
        mPlot.getGraphWidget().setGridBackgroundPaint(null);

        // One paint is shared by both origin lines so they share colour and width.
        final Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.colorPrimary));
        paint.setStrokeWidth(AHRMUtil.dpToPx(1));
        mPlot.getGraphWidget().setDomainOriginLinePaint(paint);
        mPlot.getGraphWidget().setRangeOriginLinePaint(paint);

        mPlot.getGraphWidget().getRangeLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getDomainLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));

        // The range is fixed, so bpm values outside 40..220 are not rescaled into view.
        mPlot.setRangeBoundaries(getPlotBoundary(TYPE_MIN), BoundaryMode.FIXED, getPlotBoundary(TYPE_MAX), BoundaryMode.FIXED);
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, getPlotBoundary(TYPE_STEP));

        mPlot.setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object o, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                int temp = ((Number) o).intValue();
                // Labels above 200 come out blank, so the 220 gridline at the top carries no
                // number; values up to 200 get a trailing space.
                if (temp <= 200) {
                    return new StringBuffer(String.format(AHRMLocale.getDefault(), "%d ", temp));
                } else {
                    return new StringBuffer("");
                }
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        mPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object o, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                // Domain values are elapsed seconds, shown in the time format the timer label also
                // uses.
                return new StringBuffer(AHRMUtil.secondsToTimeFormat(((Number) o).intValue()));
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        // Same starting window that updatePlotData falls back to while the session lasts at most
        // 60 seconds.
        mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
        mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
        mPlot.redraw();
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    private void onClickRecord(boolean start) {
        if (start) {
            startRecord();

        } else {
            if (mRecordTimer == null) {
                return;
            }

            stopRecord();
            createDataFile();
        }
    }

    /**
     * Resets the counter, start time and both data objects. Any running timer is cancelled first,
     * so two timers never advance mSeconds together.
     */
    private void startRecord() {
        mSeconds = 0;
        mStartRecordTime = System.currentTimeMillis();
        mStrapData = new AHRMStrapData();
        mStrapZones = new AHRMStrapZones(this);

        if (mRecordTimer != null) {
            mRecordTimer.cancel();
            mRecordTimer.purge();
            mRecordTimer = null;
        }

        mRecordTimer = new Timer();
        // TimerTask runs on the timer's own thread, so all view and counter work is posted to the
        // UI thread. The first tick comes after 1000 ms, then one every 1000 ms.
        mRecordTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // if disconnected.....
                    if (mTerminated) {
                        decodeStrapData(new byte[]{0, 0});
                    }
                    showStrapData();
                    showStrapZones();
                    // Plots at the current mSeconds before the increment, so tick n lands at x =
                    // n.
                    updatePlotData(mSeconds);
                    ++mSeconds;
                });
            }
        }, 1000, 1000);
    }

    /**
     * Does nothing when no timer is running, so onDestroy can call it after a stop has already
     * cancelled the timer.
     */
    private void stopRecord() {
        if (mRecordTimer != null) {
            mRecordTimer.cancel();
            mRecordTimer.purge();
            mRecordTimer = null;
        }
    }

    @SuppressWarnings("UnnecessaryReturnStatement")
    private void decodeStrapData(byte[] value) {
        if (mRecordTimer == null) {
            return;
        }
        if (mStrapData != null) {
            // 1) Send data to decoder...
            int bpm = mStrapData.decodeHRMeasurementPackage(value);
            // 2) Calculate "zones"
            if (mStrapZones != null) {
                mStrapZones.addDataAndCalculate(bpm);
            }
            // 3) Calculate the calories
            mStrapData.calculateCalories(bpm);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void showStrapData() {
        if (mPlotZonesView == null) {
            // The plot grid may have no size until layout is done; initColorBack returns early
            // then, and later ticks try again.
            runOnUiThread(initColorBack);
        }
        if (mStrapData != null) {
            int maxHr = (int) AHRMDataStorage.restoreData("MAX_HR_KEY");
            int perc = 0;
            if (maxHr != 0) {
                perc = (int) Math.round(((double) mStrapData.getBpm() / maxHr) * 100);
            }
            if (mStrapZones != null) {
                LinearLayout zonesGraphLeft = findViewById(R.id.zones_graph_left);
                LinearLayout zonesGraphRight = findViewById(R.id.zones_graph_right);
                // Both side graphs are rebuilt from scratch every tick with the current zone
                // colour and percentage, so old views do not pile up.
                zonesGraphLeft.removeAllViewsInLayout();
                zonesGraphRight.removeAllViewsInLayout();
                zonesGraphLeft.addView(new AHRMZonesGraphView(this, mStrapZones.getZoneColorPanel(mStrapData.getBpm()), zonesGraphLeft, perc));
                zonesGraphRight.addView(new AHRMZonesGraphView(this, mStrapZones.getZoneColorPanel(mStrapData.getBpm()), zonesGraphRight, perc));
            }

            // After a disconnect the pager shows its disconnected state instead of live values,
            // until onConnected clears the flag.
            if (mTerminated) {
                if (mRecordPagerAdapter != null) {
                    mRecordPagerAdapter.disconnected();
                    mRecordPagerAdapter.notifyDataSetChanged();
                }
            } else {
                if (mRecordPagerAdapter != null) {
                    mRecordPagerAdapter.showStrapData(mSeconds, mStrapData, mStrapZones);
                    mRecordPagerAdapter.notifyDataSetChanged();
                }
            }

            TextView timeTextView = findViewById(R.id.time_textView);
            timeTextView.setText(AHRMUtil.secondsToTimeFormat(mSeconds));
        }
    }

    private void showStrapZones() {
        // Percent labels are filled first. calculateMaxZone is called before the getBarZone values
        // are read for the progress bars.
        if (mStrapZones != null) {
            final TextView progressZone0 = findViewById(R.id.progress_zone0);
            progressZone0.setText(String.format(AHRMLocale.getDefault(), "%d %%", mStrapZones.getZone0()));
            final TextView progressZone1 = findViewById(R.id.progress_zone1);
            progressZone1.setText(String.format(AHRMLocale.getDefault(), "%d %%", mStrapZones.getZone1()));
            final TextView progressZone2 = findViewById(R.id.progress_zone2);
            progressZone2.setText(String.format(AHRMLocale.getDefault(), "%d %%", mStrapZones.getZone2()));
            final TextView progressZone3 = findViewById(R.id.progress_zone3);
            progressZone3.setText(String.format(AHRMLocale.getDefault(), "%d %%", mStrapZones.getZone3()));
            final TextView progressZone4 = findViewById(R.id.progress_zone4);
            progressZone4.setText(String.format(AHRMLocale.getDefault(), "%d %%", mStrapZones.getZone4()));

            mStrapZones.calculateMaxZone();

            ProgressBar zone0 = findViewById(R.id.progressBar_zone0);
            ProgressBar zone1 = findViewById(R.id.progressBar_zone1);
            ProgressBar zone2 = findViewById(R.id.progressBar_zone2);
            ProgressBar zone3 = findViewById(R.id.progressBar_zone3);
            ProgressBar zone4 = findViewById(R.id.progressBar_zone4);

            zone0.setProgress(mStrapZones.getBarZone0());
            zone1.setProgress(mStrapZones.getBarZone1());
            zone2.setProgress(mStrapZones.getBarZone2());
            zone3.setProgress(mStrapZones.getBarZone3());
            zone4.setProgress(mStrapZones.getBarZone4());
        }
    }

    /**
     * Adds the tick to the strap data's time list, then the bpm point to mPlotData. A true result
     * from addBpmData means a new series exists, and it is added to the plot with the line colour.
     */
    private void updatePlotData(int seconds) {
        if (mStrapData == null) {
            return;
        }
        mStrapData.addData(seconds);
        if (mPlotData.addBpmData((short) seconds, (short) mStrapData.getBpm())) {
            LineAndPointFormatter formatter = new LineAndPointFormatter(getResources().getColor(R.color.colorPlotLine), null, null, null);
            if (mPlot != null) {
                mPlot.addSeries(mPlotData.getLastSeries(), formatter);
            }
        }

        if (mPlot == null) {
            return;
        }

        // The last entry of the time list sets the window. Past 60 seconds it grows to 0..elapsed,
        // with a raw step of one fifth. Example: 125 s gives a raw step of 25 before
        // commonMultiple adjusts it with 10.
        int lastIndex = mStrapData.getTimePlotList().size() - 1;
        if (lastIndex >= 0) {
            final int timeElapsed = mStrapData.getTimePlotList().get(lastIndex);
            if (timeElapsed > 60) {
                mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, timeElapsed, BoundaryMode.FIXED);
                int step = (int) (timeElapsed / 5d);
                mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, AHRMUtil.commonMultiple(step, 10));
            } else {
                mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
                mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
            }
        } else {
            mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
            mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
        }
        mPlot.redraw();
    }

    @SuppressWarnings({"StatementWithEmptyBody", "ConstantConditions"})
    private void createDataFile() {
        if (filesStorage != null) {
            if (mStrapData != null) {
                startProgress(getString(R.string.writing_file));
                final View table = findViewById(R.id.table_zones);
                final View chart = findViewById(R.id.chart_panel);
                new Thread(() -> {
                    // Drops the trailing increment of the last tick. Example: after ticks for
                    // seconds 0..9, mSeconds is 10 and becomes 9. Before the first tick there is
                    // none to drop. The timer is already stopped, so no tick changes it again.
                    if (mSeconds > 0) {
                        mSeconds--;
                    }
                    // The three files are written in sequence on the worker thread, all using the
                    // same start time and the adjusted duration.
                    filesStorage.writeFile(AHRMRecordActivity.this, mStartRecordTime, mSeconds, mStrapData, mStrapZones);
                    filesStorage.writeRRFile(AHRMRecordActivity.this, mStartRecordTime, mSeconds, mStrapData);
                    filesStorage.writePdfFile(AHRMRecordActivity.this, mStartRecordTime, mStrapData, mStrapZones, mSeconds, table, chart);
                    runOnUiThread(() -> {
                        // No records are stored yet on the first save, so an empty list is
                        // created.
                        AHRMRecords records = (AHRMRecords) AHRMDataStorage.restoreData("RECORDS_KEY");
                        if (records == null) {
                            records = new AHRMRecords();
                        }

                        AHRMRecord record = new AHRMRecord(mStartRecordTime, mSeconds, mStrapData, mStrapZones);
                        // The getLast file getters are read after the writes, so they point at the
                        // files just written for this session.
                        record.setLogFile(filesStorage.getLastLogFile());
                        record.setLogRRFile(filesStorage.getLastRRFile());
                        record.setLogPDFFile(filesStorage.getLastPDFFile());
                        // Copies the current max HR and zone settings into the record, so later
                        // changes to those settings do not alter this session's stored values.
                        record.setPersonalMaxHR((int) AHRMDataStorage.restoreData("MAX_HR_KEY"));
                        record.setPersonalZone1((int) AHRMDataStorage.restoreData("ZONE1_KEY"));
                        record.setPersonalZone2((int) AHRMDataStorage.restoreData("ZONE2_KEY"));
                        record.setPersonalZone3((int) AHRMDataStorage.restoreData("ZONE3_KEY"));
                        record.setPersonalZone4((int) AHRMDataStorage.restoreData("ZONE4_KEY"));

                        record.setPlotData(mPlotData);
                        records.addRecord(record);

                        // A failed store only shows a toast; the dialog still closes, file storage
                        // is still saved and the button still turns to close.
                        try {
                            AHRMDataStorage.storeData(records, "RECORDS_KEY");
                        } catch (Exception e) {
                            Toast.makeText(AHRMRecordActivity.this, getString(R.string.record_store_failed), Toast.LENGTH_SHORT).show();
                        }

                        stopProgress();

                        storeAppData();

                        Button stopButton = findViewById(R.id.finishButton);
                        // From here, the button and back key both leave the screen without asking
                        // again.
                        stopButton.setText(getString(R.string.close));
                    });
                }).start();
            }
        }
    }

    private void restoreAppData() {
        // Reads the JSON under kFileStorage; when the key is missing, Gson returns null for the
        // null string and a new empty storage is used.
        @SuppressWarnings("ConstantConditions") SharedPreferences settings = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = settings.getString("kFileStorage", null);
        filesStorage = gson.fromJson(json, AHRMFilesStorage.class);
        if (filesStorage == null) {
            filesStorage = new AHRMFilesStorage();
        }
    }

    private void storeAppData() {
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        @SuppressWarnings("ConstantConditions") final String prefName = getResources().getString(R.string.app_name);
        settings = getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = settings.edit();

        Gson gson = new Gson();
        String json = gson.toJson(filesStorage);
        editor.putString("kFileStorage", json);
        // apply writes in the background; the files-changed broadcast goes out right after,
        // whether or not that write has finished.
        editor.apply();

        Intent intent = new Intent("com.talbetix.hr_monitor.ACTION_FILES_CHANGED");
        sendBroadcast(intent);
    }

    private void startProgress(String message) {
        // Dismisses any open dialog first, so connecting and writing messages never stack. Both
        // share the one mConnectionDialog.
        stopProgress();
        mConnectionDialog = new AlertDialog.Builder(this).setMessage(message).show();
    }

    private void stopProgress() {
        if (mConnectionDialog != null) {
            mConnectionDialog.dismiss();
            mConnectionDialog = null;
        }
    }

    @SuppressLint("NewApi")
    private void changePanelPoint(int page) {
        switch (page) {
            case 0:
                final View point1a = findViewById(R.id.point_first);
                final View point2a = findViewById(R.id.point_second);
                final View point3a = findViewById(R.id.point_third);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    point1a.setBackground(getDrawable(R.drawable.point_selected));
                    point2a.setBackground(getDrawable(R.drawable.point_unselected));
                    point3a.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    point1a.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    point2a.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    point3a.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            case 1:
                final View point1b = findViewById(R.id.point_first);
                final View point2b = findViewById(R.id.point_second);
                final View point3b = findViewById(R.id.point_third);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    point2b.setBackground(getDrawable(R.drawable.point_selected));
                    point1b.setBackground(getDrawable(R.drawable.point_unselected));
                    point3b.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    point2b.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    point1b.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    point3b.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            case 2:
                final View point1c = findViewById(R.id.point_first);
                final View point2c = findViewById(R.id.point_second);
                final View point3c = findViewById(R.id.point_third);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    point3c.setBackground(getDrawable(R.drawable.point_selected));
                    point1c.setBackground(getDrawable(R.drawable.point_unselected));
                    point2c.setBackground(getDrawable(R.drawable.point_unselected));
                } else {
                    point3c.setBackground(getResources().getDrawable(R.drawable.point_selected));
                    point1c.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                    point2c.setBackground(getResources().getDrawable(R.drawable.point_unselected));
                }
                break;
            default:
                //empty
        }
    }

    @SuppressWarnings({"StatementWithEmptyBody", "UnnecessaryLocalVariable", "unused"})
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.talbetix.hr_monitor.ACTION_CONNECT_SUCCESSFUL".equals(action)) {
                onConnected();

            } else if ("com.talbetix.hr_monitor.ACTION_DEVICE_DISCONNECTED".equals(action)) {
                onTerminated();

            } else if ("com.talbetix.hr_monitor.ACTION_DID_NOTIFY_CHARACTERISTIC".equals(action)) {
                final String chUUID = intent.getStringExtra("kCharacteristicUUID");
                final byte[] data = intent.getByteArrayExtra("kCharacteristicData");

                // check characteristic notification (heart rate measurement)
                if (data != null && data.length > 0
                        && chUUID.equals(AHRMGattAttributes.HR_MEASUREMENT)) {
                    decodeStrapData(data);
                }
            } else if ("com.talbetix.hr_monitor.ACTION_DEVICE_CONNECTING".equals(action)) {
                // The connecting dialog stays up until a connect or close action dismisses it.
                startProgress(getString(R.string.connecting));
            } else if ("com.talbetix.hr_monitor.ACTION_DEVICE_CLOSE".equals(action)) {
                stopProgress();
            }
        }
    };

    /**
     * Sizes the zones background to the plot's grid rectangle and places it at the grid's left and
     * top. It returns without effect while the grid rect is null, leaving mPlotZonesView null so a
     * later tick retries.
     */
    private Runnable initColorBack = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                final RectF graphRect = mPlot.getGraphWidget().getGridRect();
                if (graphRect == null) {
                    return;
                }

                RelativeLayout layout = findViewById(R.id.view_chart);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        (int) graphRect.width(),
                        (int) graphRect.height());
                mPlotZonesView = new AHRMPlotZonesView(AHRMRecordActivity.this, layoutParams, graphRect.left, graphRect.top);
                layout.addView(mPlotZonesView);
            });
        }
    };

    private void onConnected() {
        // Clearing the flag stops the zero packets and makes the pager show live data on the next
        // tick.
        mTerminated = false;
        stopProgress();
        showDisconnectInfo(false);
    }

    private void onTerminated() {
        mTerminated = true;
        // Decodes one zero packet right away, before the next tick adds more, and shows the
        // disconnect panel.
        decodeStrapData(new byte[]{0, 0});
        showDisconnectInfo(true);
    }

    private void showDisconnectInfo(boolean show) {
        RelativeLayout disconnectPanel = findViewById(R.id.disconnectPanel);
        // INVISIBLE instead of GONE, so the panel keeps its space and the layout does not shift.
        disconnectPanel.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Range of 40..220 bpm with gridlines every 20; any other selector gives 0.
     */
    private int getPlotBoundary(int type) {
        switch (type) {
            case TYPE_MIN:
                return 40;
            case TYPE_MAX:
                return 220;
            case TYPE_STEP:
                return 20;
            default:
                return 0;
        }
    }
}
