/*
 * Shows one row per heart-rate record: start date and time, duration, minimum, average and maximum
 * heart rate, calories, CR10 and TRIMP. The list is kept as given, so whatever it holds at each
 * getView call is what appears. Rows are reused through a ViewHolder, and every value is formatted
 * afresh on each bind.
 */
package com.talbetix.hr_monitor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMRecord;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AHRMRecordsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<AHRMRecord> mRecords;

    /**
     * records must not be null, since getCount and getView read it directly; later changes to the
     * same list appear once the adapter is notified.
     */
    public AHRMRecordsAdapter(Context context, List<AHRMRecord> records) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRecords = records;
    }

    @Override
    public int getCount() {
        return mRecords.size();
    }

    @Override
    public AHRMRecord getItem(int i) {
        return mRecords.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // All nine text views are looked up once per inflated row and kept in its tag, so recycled
        // rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.adapter_records_list, parent, false);
            holder.dateTextView         = v.findViewById(R.id.dateTextView);
            holder.timeTextView         = v.findViewById(R.id.timeTextView);
            holder.durationTextView     = v.findViewById(R.id.durationTextView);
            holder.minTextView          = v.findViewById(R.id.minTextView);
            holder.avgTextView          = v.findViewById(R.id.avgTextView);
            holder.maxTextView          = v.findViewById(R.id.maxTextView);
            holder.calTextView          = v.findViewById(R.id.calTextView);
            holder.cr10TextView         = v.findViewById(R.id.cr10TextView);
            holder.trimpTextView        = v.findViewById(R.id.trimpTextView);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The start time is read as epoch milliseconds; date and time follow the locale from
        // AHRMLocale, and "HH:mm" gives 24-hour time such as 07:05.
        SimpleDateFormat dateSDF = new SimpleDateFormat("EEE, dd MMM", AHRMLocale.getDefault());
        SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm", AHRMLocale.getDefault());
        String date = dateSDF.format(new Date(mRecords.get(position).getStartTime()));
        String time = timeSDF.format(new Date(mRecords.get(position).getStartTime()));

        holder.dateTextView.setText(date);
        holder.timeTextView.setText(time);
        holder.durationTextView.setText(AHRMUtil.secondsToTimeFormat(mRecords.get(position).getSeconds()));
        holder.minTextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecords.get(position).getMinHR()));
        holder.avgTextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecords.get(position).getAvgHR()));
        holder.maxTextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecords.get(position).getMaxHR()));
        // "%.0f" rounds calories to a whole number, e.g. 123.6 shows as 124.
        holder.calTextView.setText(String.format(AHRMLocale.getDefault(), "%.0f", mRecords.get(position).getCalories()));
        // CR10 always uses English formatting so it keeps a dot separator whatever the app locale,
        // e.g. 3.14 shows as "3.1".
        holder.cr10TextView.setText(String.format(Locale.ENGLISH, "%.1f", mRecords.get(position).getCr10()));
        holder.trimpTextView.setText(String.format(AHRMLocale.getDefault(), "%d", mRecords.get(position).getTrimp()));

        return v;
    }

    private static class ViewHolder {
        TextView dateTextView;
        TextView timeTextView;
        TextView durationTextView;
        TextView minTextView;
        TextView avgTextView;
        TextView maxTextView;
        TextView calTextView;
        TextView cr10TextView;
        TextView trimpTextView;
    }

}
