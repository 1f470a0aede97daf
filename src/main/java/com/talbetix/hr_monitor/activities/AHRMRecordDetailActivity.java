/*
 * Displays one saved heart rate session that arrives as JSON in the "kRecord" intent extra. The
 * screen shows the start time as the title, labelled zone bars, a heart rate line plot, a list of
 * summary statistics and per-zone percentages. onCreate restores the record, fills the zone bars,
 * builds the plot and fills the list, then schedules initData for 500 ms later. initData lays
 * AHRMPlotZonesView over the plot's grid and only then writes the zone percentages through
 * updateData. The menu either shares the record's log files through a chooser or, after
 * confirmation, broadcasts a request to delete them and closes the screen.
 */
package com.talbetix.hr_monitor.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.adapters.AHRMUnitAdapter;
import com.talbetix.hr_monitor.model.AHRMBpmSeries;
import com.talbetix.hr_monitor.model.AHRMPlotData;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.model.AHRMUnit;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;
import com.talbetix.hr_monitor.views.AHRMPlotZonesView;
import com.google.gson.Gson;

import java.io.File;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AHRMRecordDetailActivity extends AppCompatActivity {

    /**
     * Record restored from the intent; all later setup reads it, and onCreate closes the screen
     * when it cannot be restored.
     */
    @Nullable
    private AHRMRecord mRecord;

    /**
     * Plot view assigned in initPlot; initData reads its grid rectangle to place the zone overlay.
     */
    @Nullable
    private XYPlot mPlot;

    /**
     * Zone overlay, which stays null until initData finds a laid-out grid rectangle.
     */
    @Nullable
    private AHRMPlotZonesView mPlotZonesView;

    /**
     * Selectors passed to getPlotBoundary; any other value makes it return 0.
     */
    private static final int TYPE_MIN = 1;
    private static final int TYPE_MAX = 2;
    private static final int TYPE_STEP = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);

        Intent intent = getIntent();
        String recordJson = intent.getStringExtra("kRecord");
        // Gson returns null for a missing extra, so a screen opened without "kRecord" closes at
        // once instead of failing in the setup below.
        mRecord = new Gson().fromJson(recordJson, AHRMRecord.class);
        if (mRecord == null) {
            finish();
            return;
        }

        // The title shows the weekday, day, month and time of the recording start, formatted with
        // AHRMLocale's default locale; getStartTime is treated as epoch milliseconds by Date.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM HH:mm", AHRMLocale.getDefault());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(format.format(new Date(mRecord.getStartTime())));
        }
        // The zone bars depend only on the record, so they are filled before the plot exists.
        updateBarZones();
        initPlot();

        AHRMUnitAdapter adapter = new AHRMUnitAdapter(this);
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_min), mRecord.getMinHR(), getString(R.string.bpm)));
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_avg), mRecord.getAvgHR(), getString(R.string.bpm)));
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_max), mRecord.getMaxHR(), getString(R.string.bpm)));
        // TRIMP and CR10 get an empty unit string. Calories are rounded to a whole number, so
        // 152.5 becomes 153.
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_trimp), mRecord.getTrimp(), ""));
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_cr10), mRecord.getCr10(), ""));
        adapter.addUnit(new AHRMUnit(getString(R.string.statistic_cal), (int) Math.round(mRecord.getCalories()), ""));

        ListView listView = findViewById(R.id.unitListView);
        listView.setAdapter(adapter);

        // The delay gives the plot time to measure and lay out its grid, because the overlay takes
        // its size and offset from that rectangle.
        new Handler().postDelayed(initData, 500);
    }

    // Overlays the heart rate zones on the plot once its grid has been laid out
    private Runnable initData = new Runnable() {
        @Override
        public void run() {
            // The overlay is sized to the grid rectangle and given its left and top offsets so the
            // zone bands line up with the plotted range. If the rectangle is still null, nothing
            // retries, so neither the overlay nor the zone percentages appear.
            runOnUiThread(() -> {
                RectF rect = mPlot.getGraphWidget().getGridRect();
                if (rect == null) {
                    return;
                }
                RelativeLayout chartLayout = findViewById(R.id.view_chart);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) rect.width(), (int) rect.height());
                mPlotZonesView = new AHRMPlotZonesView(AHRMRecordDetailActivity.this, params, rect.left, rect.top,
                        mRecord.getPersonalMaxHR(),
                        mRecord.getPersonalZone1(), mRecord.getPersonalZone2(), mRecord.getPersonalZone3(), mRecord.getPersonalZone4());
                chartLayout.addView(mPlotZonesView);

                // The zone percentages are written only after the overlay has been added.
                updateData();
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The up arrow behaves the same as the back button.
            onBackPressed();
            return true;
        } else if (id == R.id.action_share) {
            shareFiles();
            return true;
        } else if (id == R.id.action_delete) {
            deleteFiles();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes margins, padding and backgrounds from the plot and its graph widget, and styles the
     * origin lines and axis labels. It then fixes the heart rate axis at 40 to 220 bpm in steps of
     * 20 and sets a default time axis of 0 to 60 seconds split into 7. Finally it adds the data
     * through updatePlotData, which may widen the time axis.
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

        Paint originLinePaint = new Paint();
        originLinePaint.setColor(getResources().getColor(R.color.colorPrimary));
        originLinePaint.setStrokeWidth(AHRMUtil.dpToPx(1));
        mPlot.getGraphWidget().setDomainOriginLinePaint(originLinePaint);
        mPlot.getGraphWidget().setRangeOriginLinePaint(originLinePaint);
        mPlot.getGraphWidget().getRangeLabelPaint().setTextSize(AHRMUtil.dpToPx(10));
        mPlot.getGraphWidget().getDomainLabelPaint().setTextSize(AHRMUtil.dpToPx(8));
        mPlot.getGraphWidget().getRangeLabelPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));
        mPlot.getGraphWidget().getDomainLabelPaint().setColor(getResources().getColor(R.color.colorPrimaryDark));

        mPlot.setRangeBoundaries(getPlotBoundary(TYPE_MIN), BoundaryMode.FIXED, getPlotBoundary(TYPE_MAX), BoundaryMode.FIXED);
        mPlot.setRangeStep(XYStepMode.INCREMENT_BY_VAL, getPlotBoundary(TYPE_STEP));

        // Range labels fall at 40, 60, and so on up to 220. Values above 200 get an empty label,
        // so the top 220 gridline shows no text.
        mPlot.setRangeValueFormat(new Format() {
            @Override
            public StringBuffer format(Object number, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                int value = ((Number) number).intValue();
                if (value > 200) {
                    return new StringBuffer("");
                } else {
                    return new StringBuffer(String.format(AHRMLocale.getDefault(), "%d ", value));
                }
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        // Domain values are seconds, and AHRMUtil.secondsToTimeFormat turns each one into its
        // label text.
        mPlot.setDomainValueFormat(new Format() {
            @Override
            public StringBuffer format(Object number, @NonNull StringBuffer stringBuffer, @NonNull FieldPosition fieldPosition) {
                return new StringBuffer(AHRMUtil.secondsToTimeFormat(((Number) number).intValue()));
            }

            @Override
            public Object parseObject(String s, @NonNull ParsePosition parsePosition) {
                return null;
            }
        });

        // Default time axis, which updatePlotData replaces whenever the record has a last time
        // value.
        mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
        mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);

        updatePlotData();
    }

    private void updateData() {
        showStrapZones();
    }

    /**
     * Labels each zone boundary in bpm as the personal maximum times the zone percentage, rounded.
     * For example, with a maximum of 190 and zone 4 at 90, 190 × 0.90 = 171 goes on the 90 bar.
     * The percentage labels show the raw zone settings, and the zone names come from
     * AHRMDataStorage cast to String.
     */
    public void updateBarZones() {
        if (mRecord == null) {
            return;
        }

        int maxHR = mRecord.getPersonalMaxHR();
        // Each perN sits one step above its zone setting: zone 4 feeds the bar labelled 90, and
        // zone 1 feeds the bar labelled 60.
        double per5 = mRecord.getPersonalZone4() / 100.;
        double per4 = mRecord.getPersonalZone3() / 100.;
        double per3 = mRecord.getPersonalZone2() / 100.;
        double per2 = mRecord.getPersonalZone1() / 100.;

        TextView perc5TextView = findViewById(R.id.perc5_textView);
        TextView perc4TextView = findViewById(R.id.perc4_textView);
        TextView perc3TextView = findViewById(R.id.perc3_textView);
        TextView perc2TextView = findViewById(R.id.perc2_textView);

        perc5TextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecord.getPersonalZone4()));
        perc4TextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecord.getPersonalZone3()));
        perc3TextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecord.getPersonalZone2()));
        perc2TextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecord.getPersonalZone1()));

        TextView bar100BpmTextView = findViewById(R.id.bar_100_bpm);
        TextView bar90BpmTextView = findViewById(R.id.bar_90_bpm);
        TextView bar80BpmTextView = findViewById(R.id.bar_80_bpm);
        TextView bar70BpmTextView = findViewById(R.id.bar_70_bpm);
        TextView bar60BpmTextView = findViewById(R.id.bar_60_bpm);

        // The top bar always shows the personal maximum itself.
        bar100BpmTextView.setText(String.format(AHRMLocale.getDefault(), "%d", maxHR));
        bar90BpmTextView.setText(String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(maxHR * per5)));
        bar80BpmTextView.setText(String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(maxHR * per4)));
        bar70BpmTextView.setText(String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(maxHR * per3)));
        bar60BpmTextView.setText(String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(maxHR * per2)));

        TextView zone0TextView = findViewById(R.id.zone0_textView);
        TextView zone1TextView = findViewById(R.id.zone1_textView);
        TextView zone2TextView = findViewById(R.id.zone2_textView);
        TextView zone3TextView = findViewById(R.id.zone3_textView);
        TextView zone4TextView = findViewById(R.id.zone4_textView);

        zone0TextView.setText((String) AHRMDataStorage.restoreData("ZONE0_NAME_KEY"));
        zone1TextView.setText((String) AHRMDataStorage.restoreData("ZONE1_NAME_KEY"));
        zone2TextView.setText((String) AHRMDataStorage.restoreData("ZONE2_NAME_KEY"));
        zone3TextView.setText((String) AHRMDataStorage.restoreData("ZONE3_NAME_KEY"));
        zone4TextView.setText((String) AHRMDataStorage.restoreData("ZONE4_NAME_KEY"));
    }

    /**
     * Draws the heart rate line. When the record carries plot data, each of its series is added
     * with the same formatter; otherwise a single "HR" series is built from the record's time and
     * bpm lists. The time axis then runs from 0 to the last time value if that exceeds 60 seconds,
     * and otherwise stays at 0 to 60 with 7 subdivisions.
     */
    private void updatePlotData() {
        if (mRecord == null || mPlot == null) {
            return;
        }

        // Only the line gets a colour; the null arguments leave vertices, fill and point labels
        // undrawn.
        LineAndPointFormatter formatter = new LineAndPointFormatter(getResources().getColor(R.color.colorPlotLine), null, null, null);
        formatter.getLinePaint().setStrokeJoin(Paint.Join.ROUND);
        formatter.getLinePaint().setStrokeWidth(AHRMUtil.dpToPx(2));

        AHRMPlotData plotData = mRecord.getPlotData();
        if (plotData != null) {
            List<AHRMBpmSeries> bpmSeries = plotData.getDataList();
            for (AHRMBpmSeries series : bpmSeries) {
                mPlot.addSeries(series, formatter);
            }
        } else {
            mPlot.addSeries(new SimpleXYSeries(mRecord.getTimePlotList(), mRecord.getBpmList(), "HR"), formatter);
        }

        // The last entry of getTimePlotList sets the axis length, even when the series come from
        // plot data.
        int lastIndex = mRecord.getTimePlotList().size() - 1;
        if (lastIndex >= 0) {
            int time = mRecord.getTimePlotList().get(lastIndex);
            if (time > 60) {
                mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, time, BoundaryMode.FIXED);
                // The step passes a fifth of the length, truncated, together with 10 to
                // AHRMUtil.commonMultiple; a last time of 300 s gives commonMultiple(60, 10).
                mPlot.setDomainStep(XYStepMode.INCREMENT_BY_VAL, AHRMUtil.commonMultiple((int) (time / 5.), 10));
            } else {
                mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
                mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
            }
        } else {
            // An empty time list keeps the default 60-second axis.
            mPlot.setDomainBoundaries(0, BoundaryMode.FIXED, 60, BoundaryMode.FIXED);
            mPlot.setDomainStep(XYStepMode.SUBDIVIDE, 7);
        }

        // Redraws so the added series and new boundaries become visible.
        mPlot.redraw();
    }

    /**
     * The zone text shows getZoneN as a percentage, so 35 becomes "35 %", while the progress bars
     * use the separate getBarZoneN values. This runs only from the delayed overlay step.
     */
    private void showStrapZones() {
        if (mRecord != null) {
            ((TextView) findViewById(R.id.progress_zone0)).setText(String.format(AHRMLocale.getDefault(), "%d %%", mRecord.getZone0()));
            ((TextView) findViewById(R.id.progress_zone1)).setText(String.format(AHRMLocale.getDefault(), "%d %%", mRecord.getZone1()));
            ((TextView) findViewById(R.id.progress_zone2)).setText(String.format(AHRMLocale.getDefault(), "%d %%", mRecord.getZone2()));
            ((TextView) findViewById(R.id.progress_zone3)).setText(String.format(AHRMLocale.getDefault(), "%d %%", mRecord.getZone3()));
            ((TextView) findViewById(R.id.progress_zone4)).setText(String.format(AHRMLocale.getDefault(), "%d %%", mRecord.getZone4()));

            ((ProgressBar) findViewById(R.id.progressBar_zone0)).setProgress(mRecord.getBarZone0());
            ((ProgressBar) findViewById(R.id.progressBar_zone1)).setProgress(mRecord.getBarZone1());
            ((ProgressBar) findViewById(R.id.progressBar_zone2)).setProgress(mRecord.getBarZone2());
            ((ProgressBar) findViewById(R.id.progressBar_zone3)).setProgress(mRecord.getBarZone3());
            ((ProgressBar) findViewById(R.id.progressBar_zone4)).setProgress(mRecord.getBarZone4());
        }
    }

    /**
     * Gathers whichever of the log, RR log and PDF files the record has, up to three, and turns
     * each into a content URI under the app's FileProvider authority. getUriForFile throws
     * IllegalArgumentException for a file outside the provider's configured paths. With no files,
     * only a toast is shown.
     */
    private void shareFiles() {
        ArrayList<Uri> fileData = new ArrayList<>();
        if (mRecord != null) {
            File log = mRecord.getLogFile();
            File rr = mRecord.getLogRRFile();
            File pdf = mRecord.getLogPDFFile();

            if (log != null) {
                fileData.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", log));
            }
            if (rr != null) {
                fileData.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", rr));
            }
            if (pdf != null) {
                fileData.add(FileProvider.getUriForFile(this, "com.talbetix.hr_monitor.fileprovider", pdf));
            }
        }

        if (!fileData.isEmpty()) {
            Intent intentShareFile = new Intent();
            intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
            intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileData);
            // The wildcard type covers the mix of text and PDF files in one share.
            intentShareFile.setType("*/*");
            startActivity(Intent.createChooser(intentShareFile, "Upload files ..."));
        } else {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes nothing itself. After the user confirms, it serializes the file list and the record
     * to JSON, broadcasts them under the custom delete action for a receiver to handle, and closes
     * the screen. Cancel only dismisses the dialog, and with no files a toast is shown instead.
     */
    private void deleteFiles() {
        ArrayList<File> fileData = new ArrayList<>();
        if (mRecord != null) {
            File log = mRecord.getLogFile();
            File rr = mRecord.getLogRRFile();
            File pdf = mRecord.getLogPDFFile();

            if (log != null) {
                fileData.add(log);
            }
            if (rr != null) {
                fileData.add(rr);
            }
            if (pdf != null) {
                fileData.add(pdf);
            }
        }
        if (fileData.isEmpty()) {
            Toast.makeText(this, getString(R.string.toast_no_any_files), Toast.LENGTH_LONG).show();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_title)
                    .setMessage(R.string.delete_message)
                    .setPositiveButton(android.R.string.ok, (dialog, i) -> {
                        Gson gson = new Gson();
                        String deleteList = gson.toJson(fileData);
                        Intent deleteIntent = new Intent("com.talbetix.hr_monitor.ACTION_FILES_DELETE");
                        deleteIntent.putExtra("delete_list", deleteList);
                        deleteIntent.putExtra("kRecord", gson.toJson(mRecord));
                        sendBroadcast(deleteIntent);
                        finish();
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * Returns the fixed range settings: a lower bound of 40 bpm, an upper bound of 220 bpm and a
     * step of 20; an unknown type returns 0.
     */
    private int getPlotBoundary(int type) {
        int boundary = 0;

        switch (type) {
            case TYPE_MIN: {
                boundary = 40;
                break;
            }
            case TYPE_MAX: {
                boundary = 220;
                break;
            }
            case TYPE_STEP: {
                boundary = 20;
                break;
            }
        }

        return boundary;
    }
}
