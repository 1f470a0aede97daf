/*
 * Sorts each non-zero heart-rate reading into one of five zones and keeps both the raw readings
 * and a count per zone. The zone limits in bpm come from a stored max heart rate and four stored
 * percentages. The lookup methods map a single reading to that zone's drawable, resource ID or
 * color, using the same threshold chain as the counting code. recalculate re-reads the settings
 * and recounts every kept reading. The getZone methods turn counts into shares of all readings,
 * getTrimp weights those shares by duration, and calculateMaxZone must run before the getBarZone
 * methods, which scale each count against the largest.
 */
package com.talbetix.hr_monitor.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts heart-rate samples into five zones from percentages of maxHR, keeps every
 * sample, and turns the per-zone counts into percentages, bar lengths and a weighted load score.
 */
public class AHRMStrapZones {
    /**
     * Per-zone reading counts; their sum always equals bpmList.size(), because every added or
     * recounted reading increments exactly one of them.
     */
    private int zone0, zone1, zone2, zone3, zone4;
    /**
     * Lower bpm bounds of zones 1 to 4, each maxHR times a stored percentage and truncated: with
     * maxHR 204 and the default percentages 60, 70, 80 and 90 they are 122, 142, 163 and 183.
     */
    private int zoneTh1, zoneTh2, zoneTh3, zoneTh4;
    /**
     * Largest of the five counts, set only by calculateMaxZone, so it no longer matches the counts
     * once more readings arrive.
     */
    private int maxZone;
    /**
     * Every accepted reading in arrival order, kept so recalculate can re-bucket them under new
     * thresholds and so the getZone methods have a denominator.
     */
    private List<Integer> bpmList;
    private Integer maxHR;

    /**
     * Per-zone drawables handed out by getZoneColor.
     */
    private Drawable mZone0Color, mZone1Color, mZone2Color, mZone3Color, mZone4Color;
    /**
     * Packed ARGB color ints handed out by getZoneColorPanel.
     */
    private int mZone0ColorC, mZone1ColorC, mZone2ColorC, mZone3ColorC, mZone4ColorC;
    /**
     * A second set of zone drawables, loaded by their own getDrawable calls from the same
     * resources and handed out by getZoneColorFirstPanel.
     */
    private Drawable mZone0FColor, mZone1FColor, mZone2FColor, mZone3FColor, mZone4FColor;

    public AHRMStrapZones(Context context){
        // Context.getColor needs API 23, so below that both drawables and colors are read through
        // Resources instead.
        if(Build.VERSION.SDK_INT >= 23){
            mZone0Color = context.getDrawable(R.drawable.zone0_border);
            mZone1Color = context.getDrawable(R.drawable.zone1_border);
            mZone2Color = context.getDrawable(R.drawable.zone2_border);
            mZone3Color = context.getDrawable(R.drawable.zone3_border);
            mZone4Color = context.getDrawable(R.drawable.zone4_border);

            mZone0ColorC = context.getColor(R.color.colorProgressZone0);
            mZone1ColorC = context.getColor(R.color.colorProgressZone1);
            mZone2ColorC = context.getColor(R.color.colorProgressZone2);
            mZone3ColorC = context.getColor(R.color.colorProgressZone3);
            mZone4ColorC = context.getColor(R.color.colorProgressZone4);

            mZone0FColor = context.getDrawable(R.drawable.zone0_border);
            mZone1FColor = context.getDrawable(R.drawable.zone1_border);
            mZone2FColor = context.getDrawable(R.drawable.zone2_border);
            mZone3FColor = context.getDrawable(R.drawable.zone3_border);
            mZone4FColor = context.getDrawable(R.drawable.zone4_border);
        }
        else{
            mZone0Color = context.getResources().getDrawable(R.drawable.zone0_border);
            mZone1Color = context.getResources().getDrawable(R.drawable.zone1_border);
            mZone2Color = context.getResources().getDrawable(R.drawable.zone2_border);
            mZone3Color = context.getResources().getDrawable(R.drawable.zone3_border);
            mZone4Color = context.getResources().getDrawable(R.drawable.zone4_border);

            mZone0ColorC = context.getResources().getColor(R.color.colorProgressZone0);
            mZone1ColorC = context.getResources().getColor(R.color.colorProgressZone1);
            mZone2ColorC = context.getResources().getColor(R.color.colorProgressZone2);
            mZone3ColorC = context.getResources().getColor(R.color.colorProgressZone3);
            mZone4ColorC = context.getResources().getColor(R.color.colorProgressZone4);

            mZone0FColor = context.getResources().getDrawable(R.drawable.zone0_border);
            mZone1FColor = context.getResources().getDrawable(R.drawable.zone1_border);
            mZone2FColor = context.getResources().getDrawable(R.drawable.zone2_border);
            mZone3FColor = context.getResources().getDrawable(R.drawable.zone3_border);
            mZone4FColor = context.getResources().getDrawable(R.drawable.zone4_border);
        }

        // Thresholds are derived right away, so the lookup methods work before any reading is
        // added; until then every count is zero.
        bpmList = new ArrayList<>();
        maxHR = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        // Stored zone values are whole percentages of maxHR; dividing by 100.0 keeps the fraction,
        // and the int cast truncates, e.g. 204 x 0.9 = 183.6 gives 183.
        double zone4 = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY)) / 100.0;
        zoneTh4 = (int)(maxHR * zone4);
        double zone3 = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY)) / 100.0;
        zoneTh3 = (int)(maxHR * zone3);
        double zone2 = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY) / 100.0;
        zoneTh2 = (int)(maxHR * zone2);
        double zone1 = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY)) / 100.0;
        zoneTh1 = (int)(maxHR * zone1);
    }

    /**
     * Zero readings are dropped before anything is stored, so they affect neither the counts nor
     * the list size used as the percentage denominator. With maxHR 204 and default limits, bpm 150
     * lands in zone 2 because 142 <= 150 < 163.
     */
    public void addDataAndCalculate(int bpm){
        if(bpm == 0) return;
        bpmList.add(bpm);
        // The bands assume zoneTh1 < zoneTh2 < zoneTh3 < zoneTh4 <= maxHR; readings above maxHR
        // stay in zone 4, values below zoneTh1 land in zone 0. The same chain is repeated in
        // every lookup method and must stay identical across them.
        if(bpm >= zoneTh4){
            zone4++;
        }
        else if(bpm >= zoneTh3 && bpm < zoneTh4){
            zone3++;
        }
        else if(bpm >= zoneTh2 && bpm < zoneTh3){
            zone2++;
        }
        else if(bpm >= zoneTh1 && bpm < zoneTh2){
            zone1++;
        }
        else{
            zone0++;
        }
    }

    /**
     * Uses the same comparisons as addDataAndCalculate but only reads state; a reading of 0 falls
     * to zone 0 here even though addDataAndCalculate ignores it.
     */
    public Drawable getZoneColor(int bpm){
        if(bpm >= zoneTh4){
            return mZone4Color;
        }
        else if(bpm >= zoneTh3 && bpm < zoneTh4){
            return mZone3Color;
        }
        else if(bpm >= zoneTh2 && bpm < zoneTh3){
            return mZone2Color;
        }
        else if(bpm >= zoneTh1 && bpm < zoneTh2){
            return mZone1Color;
        }
        else{
            return mZone0Color;
        }
    }

    /**
     * Returns the resource ID of the rounded zone drawable rather than a loaded Drawable, so the
     * caller resolves it itself.
     */
    public int getZoneResource(int bpm){
        if(bpm >= zoneTh4){
            return R.drawable.zone4_border_round;
        }
        else if(bpm >= zoneTh3 && bpm < zoneTh4){
            return R.drawable.zone3_border_round;
        }
        else if(bpm >= zoneTh2 && bpm < zoneTh3){
            return R.drawable.zone2_border_round;
        }
        else if(bpm >= zoneTh1 && bpm < zoneTh2){
            return R.drawable.zone1_border_round;
        }
        else{
            return R.drawable.zone0_border_round;
        }
    }

    /**
     * Same banding as getZoneColor, but returns the first-panel drawables.
     */
    public Drawable getZoneColorFirstPanel(int bpm){
        if(bpm >= zoneTh4){
            return mZone4FColor;
        }
        else if(bpm >= zoneTh3 && bpm < zoneTh4){
            return mZone3FColor;
        }
        else if(bpm >= zoneTh2 && bpm < zoneTh3){
            return mZone2FColor;
        }
        else if(bpm >= zoneTh1 && bpm < zoneTh2){
            return mZone1FColor;
        }
        else{
            return mZone0FColor;
        }
    }

    /**
     * Same banding, returning the zone's color int instead of a drawable.
     */
    public int getZoneColorPanel(int bpm){
        if(bpm >= zoneTh4){
            return mZone4ColorC;
        }
        else if(bpm >= zoneTh3 && bpm < zoneTh4){
            return mZone3ColorC;
        }
        else if(bpm >= zoneTh2 && bpm < zoneTh3){
            return mZone2ColorC;
        }
        else if(bpm >= zoneTh1 && bpm < zoneTh2){
            return mZone1ColorC;
        }
        else{
            return mZone0ColorC;
        }
    }

    /**
     * Call after the stored max heart rate or zone percentages change. Thresholds are rebuilt from
     * storage, then all counts are zeroed and rebuilt from bpmList, so earlier readings move to
     * the zones they fall in under the new limits. maxZone is left as it was, so calculateMaxZone
     * must run again before bars are read.
     */
    public void recalculate(){
        maxHR = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.MAX_HR_KEY);
        double zone4Factor = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE4_KEY)) / 100.0;
        zoneTh4 = (int)(maxHR * zone4Factor);
        double zone3Factor = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE3_KEY)) / 100.0;
        zoneTh3 = (int)(maxHR * zone3Factor);
        double zone2Factor = (Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE2_KEY) / 100.0;
        zoneTh2 = (int)(maxHR * zone2Factor);
        double zone1Factor = ((Integer) AHRMDataStorage.restoreData(AHRMDataStorage.ZONE1_KEY)) / 100.0;
        zoneTh1 = (int)(maxHR * zone1Factor);

        zone0 = zone1 = zone2 = zone3 = zone4 = 0;
        for(int bpm : bpmList){
            if(bpm >= zoneTh4){
                zone4++;
            }
            else if(bpm >= zoneTh3 && bpm < zoneTh4){
                zone3++;
            }
            else if(bpm >= zoneTh2 && bpm < zoneTh3){
                zone2++;
            }
            else if(bpm >= zoneTh1 && bpm < zoneTh2){
                zone1++;
            }
            else{
                zone0++;
            }
        }
    }

    /**
     * Share of kept readings in zone 0 as a rounded whole percent, or 0 when nothing has been
     * added. Each zone is rounded on its own, so three zones holding one reading each give 33
     * apiece, and the five values can sum to 99 or 101.
     */
    public int getZone0(){
        if(bpmList.size() == 0)
            return 0;
        else
            return (int)Math.round((double)zone0/bpmList.size()*100d);
    }

    public int getZone1(){
        if(bpmList.size() == 0)
            return 0;
        else
            return (int)Math.round((double)zone1/bpmList.size()*100d);
    }

    public int getZone2(){
        if(bpmList.size() == 0)
            return 0;
        else
            return (int)Math.round((double)zone2/bpmList.size()*100d);
    }

    public int getZone3(){
        if(bpmList.size() == 0)
            return 0;
        else
            return (int)Math.round((double)zone3/bpmList.size()*100d);
    }

    public int getZone4(){
        if(bpmList.size() == 0)
            return 0;
        else
            return (int)Math.round((double)zone4/bpmList.size()*100d);
    }

    /**
     * Training load from the rounded zone shares and the duration, with weights 8, 4, 2 and 1 for
     * zones 4 down to 1; zone 0 adds nothing. Example: 600 seconds with 50% in zone 4 and 50% in
     * zone 3 gives 0.5 x 10 x 8 + 0.5 x 10 x 4 = 60. The sum is truncated to an int.
     */
    public int getTrimp(int seconds){
        double minutes = seconds / 60d;
        if(minutes == 0)
            return 0;
        else{
            double trimp = 0;
            trimp += getZone4()/100d * minutes * 8d;
            trimp += getZone3()/100d * minutes * 4d;
            trimp += getZone2()/100d * minutes * 2d;
            trimp += getZone1()/100d * minutes * 1d;
            return (int)trimp;
        }
    }

    /**
     * Must run before the getBarZone methods, since no other method updates maxZone; with no
     * readings it stays 0.
     */
    public void calculateMaxZone(){
        maxZone = 0;
        if(zone0 > maxZone){
            maxZone = zone0;
        }
        if(zone1 > maxZone){
            maxZone = zone1;
        }
        if(zone2 > maxZone){
            maxZone = zone2;
        }
        if(zone3 > maxZone){
            maxZone = zone3;
        }
        if(zone4 > maxZone){
            maxZone = zone4;
        }
    }

    /**
     * Bar length as a percent of the busiest zone, so the largest bar is 100: counts 3 and 6 with
     * maxZone 6 give 50 and 100. Returns 0 while maxZone is 0.
     */
    public int getBarZone0(){
        if(maxZone == 0)
            return 0;
        else
            return (int)Math.round(100d*zone0/maxZone);
    }

    public int getBarZone1(){
        if(maxZone == 0)
            return 0;
        else
            return (int)Math.round(100d*zone1/maxZone);
    }

    public int getBarZone2(){
        if(maxZone == 0)
            return 0;
        else
            return (int)Math.round(100d*zone2/maxZone);
    }

    public int getBarZone3(){
        if(maxZone == 0)
            return 0;
        else
            return (int)Math.round(100d*zone3/maxZone);
    }

    public int getBarZone4(){
        if(maxZone == 0)
            return 0;
        else
            return (int)Math.round(100d*zone4/maxZone);
    }
}
