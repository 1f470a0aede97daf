package com.talbetix.hr_monitor.model;

import com.talbetix.hr_monitor.util.AHRMLocale;

import java.util.Locale;

/**
 * One statistics row of the record detail screen: a name, its value as text and a unit.
 */
public class AHRMUnit {

    private String name;
    private String value;
    private String unit;

    public AHRMUnit(String aName, int aValue, String aUnit) {
        name = aName;
        value = String.format(AHRMLocale.getDefault(), "%d", aValue);
        unit = aUnit;
    }

    /**
     * Fractional values such as CR10 keep one decimal with a '.' separator, as in the lists and
     * files.
     */
    public AHRMUnit(String aName, double aValue, String aUnit) {
        name = aName;
        value = String.format(Locale.ENGLISH, "%.1f", aValue);
        unit = aUnit;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
