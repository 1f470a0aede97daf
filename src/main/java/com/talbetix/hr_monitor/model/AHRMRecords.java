/*
 * Collects session records in insertion order and skips null records; getRecords hands out the
 * live list, so changes callers make to it affect this object.
 */
package com.talbetix.hr_monitor.model;

import java.util.ArrayList;

public class AHRMRecords {

    private ArrayList<AHRMRecord> records = new ArrayList<>();

    public void addRecord(AHRMRecord aRecord) {

        if (aRecord == null) {
            return;
        }

        if (records == null) {
            records = new ArrayList<>();
        }

        records.add(aRecord);
    }

    public ArrayList<AHRMRecord> getRecords() {
        return records;
    }
}
