/*
 * Lists the app's log, RR log and PDF files newest first, grouped by day with a date header on
 * each day's first file, and lets the user tick files. The constructor merges the three storage
 * lists into one sorted list and records which positions start a new day. getView picks a header
 * or plain row from that record, and each checkbox writes its state back into the file model.
 * getSelectedURIFiles later reads those ticks and turns them into content URIs.
 */
package com.talbetix.hr_monitor.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMFile;
import com.talbetix.hr_monitor.storage.AHRMFilesStorage;
import com.talbetix.hr_monitor.util.AHRMLocale;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;

public class AHRMFilesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<AHRMFile> mFiles = new ArrayList<>();
    /**
     * Positions in mFiles whose row starts a new day and uses the header layout; position 0 is in
     * it whenever any file exists.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_HEADER = 1;

    public AHRMFilesAdapter(Context context, AHRMFilesStorage storage) {
        super();
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each key is the modification time in milliseconds followed by the file name, and the
        // keys sort in reverse string order so the newest files come first; two files with the
        // same time and name collapse to one entry.
        TreeMap<String, File> files = new TreeMap<>(Collections.reverseOrder());
        if (storage != null) {
            List<File> temp = storage.getLogFilesList();
            if (temp != null && !temp.isEmpty()) {
                for (File file : temp) {
                    files.put(file.lastModified() + file.getName(), file);
                }
            }
            temp = storage.getLogRRFilesList();
            if (temp != null && !temp.isEmpty()) {
                for (File file : temp) {
                    files.put(file.lastModified() + file.getName(), file);
                }
            }
            temp = storage.getPdfFilesList();
            if (temp != null && !temp.isEmpty()) {
                for (File file : temp) {
                    files.put(file.lastModified() + file.getName(), file);
                }
            }
            if (!files.isEmpty()) {
                List<File> result = new ArrayList<>(files.values());
                mFiles = new ArrayList<>();
                // This pattern is used only to compare calendar days: two files share a section
                // when this text matches, e.g. files modified at 09:00 and 17:00 on one day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/dd/MM", AHRMLocale.getDefault());
                String currentDate = sdf.format(new Date(result.get(0).lastModified()));
                sectionHeader.add(0);
                for (int i = 0; i < result.size(); i++) {
                    final File file = result.get(i);
                    mFiles.add(new AHRMFile(file));
                    final String fileDate = sdf.format(new Date(file.lastModified()));
                    // A change of day between neighbouring files marks position i as a header;
                    // with days D, D, E the headers are 0 and 2.
                    if (!currentDate.equals(fileDate)) {
                        sectionHeader.add(i);
                        currentDate = fileDate;
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Two view types make the list recycle header rows only into header rows, which the
     * headerTextView check in getView relies on.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }


    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        ViewHolder holder;
        final int type = getItemViewType(position);

        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    v = mInflater.inflate(R.layout.adapter_files_list, parent, false);
                    break;
                case TYPE_HEADER:
                    v = mInflater.inflate(R.layout.adapter_files_list_header, parent, false);
                    holder.headerTextView = v.findViewById(R.id.headerTextView);
                    break;
            }
            holder.nameTextView     = v.findViewById(R.id.fileNameTextView);
            holder.sizeTextView     = v.findViewById(R.id.fileSizeTextView);
            holder.selectCheckBox   = v.findViewById(R.id.checkBox);

            // Listener
            holder.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final CheckBox cb = (CheckBox)view;
                    // The tag is reset to the current file on every bind below, so a recycled
                    // checkbox updates the file it now shows.
                    final AHRMFile file = (AHRMFile)cb.getTag();
                    file.setChecked(cb.isChecked());
                }
            });
            v.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only views built from the header layout have headerTextView set, so only rows that start
        // a section get the upper-cased day title.
        if (holder.headerTextView != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, dd MMMM", AHRMLocale.getDefault());
            String headerDate = sdf.format(new Date(mFiles.get(position).getFile().lastModified()));
            holder.headerTextView.setText(headerDate.toUpperCase());
        }
        holder.nameTextView.setText(mFiles.get(position).getFile().getName());
        // Shows the size in kilobytes with one decimal and a dot, e.g. 2560 bytes gives "2.5 kB".
        holder.sizeTextView.setText(String.format(Locale.ENGLISH, "%.1f kB", mFiles.get(position).getFile().length() / 1024.0));
        // Recycled checkboxes keep the state of their previous row, so the tick is restored from
        // the model.
        holder.selectCheckBox.setChecked(mFiles.get(position).isChecked());
        holder.selectCheckBox.setTag(mFiles.get(position));

        return v;
    }

    /**
     * Returns content URIs for the ticked files in display order, or an empty list when none are
     * ticked; FileProvider throws IllegalArgumentException for a file outside the paths set for
     * this authority.
     */
    public ArrayList<Uri> getSelectedURIFiles(Context context) {
        final ArrayList<Uri> selectedFiles = new ArrayList<>();
        for (AHRMFile file: mFiles) {
            if (file.isChecked()) {
                selectedFiles.add(FileProvider.getUriForFile(context, "com.talbetix.hr_monitor.fileprovider", file.getFile()));
            }
        }
        return selectedFiles;
    }

    private static class ViewHolder {
        TextView headerTextView;
        TextView nameTextView;
        TextView sizeTextView;
        CheckBox selectCheckBox;
    }

}
