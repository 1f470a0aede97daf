/*
 * Shows a list of name, value and unit triples, filled by addUnit calls and bound row by row in
 * getView through a ViewHolder.
 */
package com.talbetix.hr_monitor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMUnit;

import java.util.ArrayList;
import java.util.List;

public class AHRMUnitAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<AHRMUnit> unitList = new ArrayList<>();

    public AHRMUnitAdapter(Context context) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the end, duplicates included; it does not notify the list, so units added after
     * the adapter is shown appear only after notifyDataSetChanged is called.
     */
    public void addUnit(AHRMUnit unit) {
        unitList.add(unit);
    }

    @Override
    public int getCount() {
        return unitList.size();
    }

    @Override
    public AHRMUnit getItem(int i) {
        return unitList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;

        // The three text views are looked up once per inflated row and kept in its tag for reuse.
        if (convertView == null) {
            holder = new ViewHolder();
            v = mInflater.inflate(R.layout.adapter_unit_list, parent, false);
            holder.nameTextView  = v.findViewById(R.id.nameTextView);
            holder.valueTextView = v.findViewById(R.id.valueTextView);
            holder.unitTextView  = v.findViewById(R.id.unitTextView);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AHRMUnit unit = unitList.get(position);

        holder.nameTextView.setText(unit.getName());
        holder.valueTextView.setText(unit.getValue());
        holder.unitTextView.setText(unit.getUnit());

        return v;
    }

    private static class ViewHolder {
        TextView nameTextView;
        TextView valueTextView;
        TextView unitTextView;
    }

}
