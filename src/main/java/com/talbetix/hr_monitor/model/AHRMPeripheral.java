/*
 * Holds the name, address and device-information strings of one peripheral. Every info field
 * starts as the text of the R.string.di_na resource, so it can be shown before real values arrive.
 * The two constructors differ only in whether name and address are supplied; the info fields are
 * then filled one by one through the setters.
 */
package com.talbetix.hr_monitor.model;

import android.content.Context;

import com.talbetix.hr_monitor.R;

public class AHRMPeripheral {

    public static final String kPeripheral = "kPeripheral";

    /**
     * Device name
     */
    private String name;

    /**
     * Device address
     */
    private String address;

    /**
     * Device info
     */
    private String manufactureName;

    /**
     * Unlike name, these info fields accept null from their setters, and they keep the di_na text
     * until a setter is called.
     */
    private String modelNumber;
    private String serialNumber;
    private String firmwareRevision;
    private String hardwareRevision;
    private String softwareRevision;


    /**
     * Gives every field, name and address included, the di_na resource text; the Context is used
     * only for that lookup and is not kept.
     */
    public AHRMPeripheral(Context context) {
        name             = context.getString(R.string.di_na);
        address          = context.getString(R.string.di_na);
        manufactureName  = context.getString(R.string.di_na);
        modelNumber      = context.getString(R.string.di_na);
        serialNumber     = context.getString(R.string.di_na);
        firmwareRevision = context.getString(R.string.di_na);
        hardwareRevision = context.getString(R.string.di_na);
        softwareRevision = context.getString(R.string.di_na);
    }

    /**
     * A null name becomes "Unknown", the same rule setName applies; the address is stored as
     * given, so it may be null here, unlike in the other constructor.
     */
    public AHRMPeripheral(Context context, String aName, String aAddress) {
        name             = aName == null ? "Unknown" : aName;
        address          = aAddress;
        manufactureName  = context.getString(R.string.di_na);
        modelNumber      = context.getString(R.string.di_na);
        serialNumber     = context.getString(R.string.di_na);
        firmwareRevision = context.getString(R.string.di_na);
        hardwareRevision = context.getString(R.string.di_na);
        softwareRevision = context.getString(R.string.di_na);
    }

    public String getSoftwareRevision() {
        return softwareRevision;
    }

    public void setSoftwareRevision(String aSoftwareRevision) {
        softwareRevision = aSoftwareRevision;
    }

    public String getName() {
        return name;
    }

    /**
     * Maps null to "Unknown", so getName never returns null after this call; the other setters
     * store their argument unchanged, null included.
     */
    public void setName(String aName) {
        name = aName == null ? "Unknown" : aName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String aAddress) {
        address = aAddress;
    }

    public String getManufactureName() {
        return manufactureName;
    }

    public void setManufactureName(String aManufactureName) {
        manufactureName = aManufactureName;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String aModelNumber) {
        modelNumber = aModelNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String aSerialNumber) {
        serialNumber = aSerialNumber;
    }

    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(String aFirmwareRevision) {
        firmwareRevision = aFirmwareRevision;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public void setHardwareRevision(String aHardwareRevision) {
        hardwareRevision = aHardwareRevision;
    }


}
