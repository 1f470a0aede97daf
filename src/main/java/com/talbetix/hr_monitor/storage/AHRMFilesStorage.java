/*
 * Produces the exported records of a heart-rate session: a CSV with profile, statistics and
 * per-second history, a CSV of raw RR intervals, and a one-page PDF report drawn from two
 * on-screen views. Each write method first calls its private create method. That method builds a
 * file name from the stored user name and the session start time under the app's HR_DATA
 * directory, then appends the File to one of three in-memory lists before any byte is written.
 * Profile values such as name, max heart rate and zone percentages come from
 * AHRMDataStorage.restoreData, so they must be stored before a write. The getLast methods and
 * delete work only on those lists, which start empty in each new instance.
 */
package com.talbetix.hr_monitor.storage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.view.View;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.model.AHRMPeripheral;
import com.talbetix.hr_monitor.model.AHRMStrapData;
import com.talbetix.hr_monitor.model.AHRMStrapZones;
import com.talbetix.hr_monitor.util.AHRMLocale;
import com.talbetix.hr_monitor.util.AHRMUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AHRMFilesStorage {
    /* Constants */

    private static final String columnSeparator = ",";
    /**
     * Each CSV row ends with a carriage return and line feed; appending this alone writes the
     * blank row that separates sections.
     */
    private static final String endOfLine = "\r\n";

    /* Paths */
    private static final String DIR_HR_DATA = "/HR_DATA/";

    /* File types */
    private static final String FILE_TYPE_CSV = ".csv";
    private static final String FILE_TYPE_TXT = ".txt";
    private static final String FILE_TYPE_PDF = ".pdf";
    private static final String FILE_TYPE_JSON = ".json";

    /* File names */
    private static final String LOG_FILE_NAME = "_hr_data_";
    /**
     * Prefix for the RR interval CSV. The summary CSV and the PDF share the other prefix and
     * differ only by extension, so one timeMillis gives them the same base name.
     */
    private static final String LOG_RR_FILE_NAME = "_hrv_data_";

    /* PDF layout */
    private static final int marginLeft = 56;
    /**
     * Layout values are PDF points measured from a canvas already moved by the two margins; the
     * footer baseline 729 thus lands at 785 on the 841-point page.
     */
    private static final int marginTop = 56;
    private static final int footer = 729;
    /**
     * 483 plus the left margin of 56 gives 539, so right-aligned text ends 56 points from the
     * 595-point page edge, mirroring the left margin.
     */
    private static final int footerRightPoint = 483;
    private static final int logoWidth = 113;
    private static final int logoHeight = 42;
    private static final int statisticsPartLeftTab = 201;
    private static final int statisticsMarginTop = 84;
    /**
     * The chart image is scaled so its width becomes exactly this many points, with its height
     * following by the same factor.
     */
    private static final int chartMaxWidth = 342;
    private static final int chartMarginLeft = 141;
    private static final int chartMarginTop = 84;
    private static final int notesMarginTop = 28;

    /* Files lists */
    private List<File> logFilesList;
    /**
     * With the lists beside it, records the files created by this instance in creation order, so
     * the last entry of each is the newest; the lists are filled only by the create methods and
     * are not read back from the directory.
     */
    private List<File> logRRFilesList;
    private List<File> pdfFilesList;

    /* Common */
    public static final String kFileStorage = "kFileStorage";
    public static final String ACTION_FILES_CHANGED = "com.talbetix.hr_monitor.ACTION_FILES_CHANGED";
    public static final String ACTION_FILES_DELETE = "com.talbetix.hr_monitor.ACTION_FILES_DELETE";

    /* Life cycle */

    public AHRMFilesStorage() {
        logFilesList = new ArrayList<>();
        logRRFilesList = new ArrayList<>();
        pdfFilesList = new ArrayList<>();
    }

    /* Files management */

    private File createLogFile(final Context context, final long timeMillis) {
        // The name is the lowercased stored name, the prefix, the date as yyyy-MM-dd, an
        // underscore and the time as HH.mm.ss, which uses dots so the name holds no colons, then
        // .csv.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", AHRMLocale.getDefault());
        String date = simpleDateFormat.format(new Date(timeMillis));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss", AHRMLocale.getDefault());
        String time = timeFormat.format(new Date(timeMillis));

        // Lowercasing needs a stored name; a null from restoreData throws here before any file is
        // made.
        String name = (String)AHRMDataStorage.restoreData("NAME_KEY");
        name = name.toLowerCase();

        String fileName = name + LOG_FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        File dir = new File(context.getFilesDir().getAbsolutePath() + DIR_HR_DATA);
        // mkdirs creates the directory on first use; if it could not be made, opening the stream
        // later throws an IOException that the write methods catch.
        dir.mkdirs();
        File file = new File(dir, fileName);

        // The File is recorded before anything is written, so the list holds it even when the
        // later write fails.
        addFilesToLogList(file);

        return file;
    }

    /**
     * Same naming as createLogFile but with the RR prefix; with the same timeMillis the two CSV
     * names differ only in that prefix.
     */
    private File createLogRRFile(final Context context, final long timeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", AHRMLocale.getDefault());
        String date = simpleDateFormat.format(new Date(timeMillis));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss", AHRMLocale.getDefault());
        String time = timeFormat.format(new Date(timeMillis));

        String name = (String)AHRMDataStorage.restoreData("NAME_KEY");
        name = name.toLowerCase();

        String fileName = name + LOG_RR_FILE_NAME + date + "_" + time + FILE_TYPE_CSV;
        File dir = new File(context.getFilesDir().getAbsolutePath() + DIR_HR_DATA);
        dir.mkdirs();
        File file = new File(dir, fileName);

        addFilesToLogRRList(file);

        return file;
    }

    /**
     * Builds the PDF name with the summary prefix and .pdf; writePdfFile calls it only after the
     * page is drawn, so its early return creates no list entry.
     */
    private File createPdfFile(final Context context, final long timeMillis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", AHRMLocale.getDefault());
        String date = simpleDateFormat.format(new Date(timeMillis));

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH.mm.ss", AHRMLocale.getDefault());
        String time = timeFormat.format(new Date(timeMillis));

        String name = (String)AHRMDataStorage.restoreData("NAME_KEY");
        name = name.toLowerCase();

        String fileName = name + LOG_FILE_NAME + date + "_" + time + FILE_TYPE_PDF;
        File dir = new File(context.getFilesDir().getAbsolutePath() + DIR_HR_DATA);
        dir.mkdirs();
        File file = new File(dir, fileName);

        addFilesToPdfList(file);

        return file;
    }

    /* Getters */

    public List<File> getLogFilesList() {
        // Returns the live list, not a copy, so a caller's changes affect getLastLogFile and
        // delete.
        return logFilesList;
    }

    public List<File> getLogRRFilesList() {
        return logRRFilesList;
    }

    public List<File> getPdfFilesList() {
        return pdfFilesList;
    }

    /* Setters */

    private void addFilesToLogList(final File file) {
        if (logFilesList == null) {
            logFilesList = new ArrayList<>();
        }

        logFilesList.add(file);
    }

    private void addFilesToLogRRList(final File file) {
        if (logRRFilesList == null) {
            logRRFilesList = new ArrayList<>();
        }

        logRRFilesList.add(file);
    }

    private void addFilesToPdfList(final File file) {
        if (pdfFilesList == null) {
            pdfFilesList = new ArrayList<>();
        }

        pdfFilesList.add(file);
    }

    /* Methods */

    public void writeFile(final Context context, final long timeMillis, final int timeSec, final AHRMStrapData strapData, final AHRMStrapZones strapZones) {
        // Sections come in a fixed order: personal data, statistics, per-second history, then
        // device and app details, each started by a braced title and closed by a blank row.
        File file = createLogFile(context, timeMillis);

        // The writer is closed before the stream, also on an error, so that its buffered
        // characters reach the file.
        try (FileOutputStream fos = new FileOutputStream(file);
             OutputStreamWriter sw = new OutputStreamWriter(fos)) {

            /* Personal Data */
            {
                sw.append("{Personal Data}" + endOfLine);

                /* Name */
                sw.append("Name" + columnSeparator);
                String name = (String)AHRMDataStorage.restoreData("NAME_KEY");
                sw.append(name + endOfLine);

                /* Gender */
                sw.append("Gender" + columnSeparator);
                int gender = (int)AHRMDataStorage.restoreData("GENDER_KEY");
                // A stored value of 0 reads as Male and any other value as Female.
                String genderString = (gender == 0) ? "Male" : "Female";
                sw.append(genderString + endOfLine);

                /* age */
                sw.append("Year of birth" + columnSeparator);
                Calendar now = Calendar.getInstance();
                int currentYear = now.get(Calendar.YEAR);
                int age = (int)AHRMDataStorage.restoreData("AGE_KEY");
                // Year of birth is derived from the stored age as current year minus age, not read
                // from storage.
                int yearOfBirth = currentYear - age;
                String yearOfBirthString = String.format(AHRMLocale.getDefault(), "%d", yearOfBirth);
                sw.append(yearOfBirthString + endOfLine);

                /* Weight */
                sw.append("Weight" + columnSeparator);
                int weight = (int)AHRMDataStorage.restoreData("WEIGHT_KEY");
                sw.append(Integer.toString(weight) + endOfLine);

                /* Maximal Heart Rate */
                sw.append("MaxHR" + columnSeparator);
                int maxHR = (int) AHRMDataStorage.restoreData("MAX_HR_KEY");
                sw.append(Integer.toString(maxHR) + endOfLine);

                /* Zone lower bounds */
                double zone4PercentLowerBand = ((int)AHRMDataStorage.restoreData("ZONE4_KEY")) / 100.;
                double zone3PercentLowerBand = ((int)AHRMDataStorage.restoreData("ZONE3_KEY")) / 100.;
                double zone2PercentLowerBand = ((int)AHRMDataStorage.restoreData("ZONE2_KEY")) / 100.;
                double zone1PercentLowerBand = ((int)AHRMDataStorage.restoreData("ZONE1_KEY")) / 100.;

                String zone4String = String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(zone4PercentLowerBand * maxHR));
                String zone3String = String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(zone3PercentLowerBand * maxHR));
                String zone2String = String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(zone2PercentLowerBand * maxHR));
                String zone1String = String.format(AHRMLocale.getDefault(), "%d", (int) Math.round(zone1PercentLowerBand * maxHR));

                sw.append("Zone4" + columnSeparator);
                sw.append(zone4String + endOfLine);
                sw.append("Zone3" + columnSeparator);
                sw.append(zone3String + endOfLine);
                sw.append("Zone2" + columnSeparator);
                sw.append(zone2String + endOfLine);
                sw.append("Zone1" + columnSeparator);
                sw.append(zone1String + endOfLine);

                sw.append(endOfLine);
            }

            /* Statistics */
            {
                sw.append("{Statistics}" + endOfLine);

                Date date = new Date(timeMillis);

                /* Date */
                sw.append("Date" + columnSeparator);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy", AHRMLocale.getDefault());
                String formattedDate = simpleDateFormat.format(date);
                sw.append(formattedDate + endOfLine);

                /* Start */
                sw.append("Start" + columnSeparator);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", AHRMLocale.getDefault());
                String formattedTime = timeFormat.format(date);
                sw.append(formattedTime + endOfLine);

                /* Duration */
                sw.append("Duration" + columnSeparator);
                String formattedTimeSecs = AHRMUtil.secondsToTimeFormat(timeSec);
                sw.append(formattedTimeSecs + endOfLine);

                /* Heart rate */
                sw.append("HRmax" + columnSeparator);
                // These values come straight from strapData, so it must not be null here, unlike
                // in writePdfFile where null gives zeros.
                sw.append(Integer.toString(strapData.getMaxBpm()) + endOfLine);
                sw.append("HRavg" + columnSeparator);
                sw.append(Integer.toString(strapData.getAvgBpm()) + endOfLine);
                sw.append("HRmin" + columnSeparator);
                sw.append(Integer.toString(strapData.getMinBpm()) + endOfLine);

                /* TRIMP */
                int trimp = strapZones.getTrimp(timeSec);
                // TRIMP is computed from the zone counts for the given duration; CR10 below is
                // that load per minute, e.g. TRIMP 90 over 1800 s gives 90 / 30 = 3.0.
                sw.append("TRIMP" + columnSeparator);
                sw.append(Integer.toString(trimp) + endOfLine);

                /* CR10 */
                // A zero duration gives CR10 0, as in the PDF.
                double cr10 = timeSec != 0 ? trimp / (timeSec / 60.) : 0;
                sw.append("CR10" + columnSeparator);
                // Locale.ENGLISH forces a dot as decimal mark, so the value never holds a comma
                // that would split it into two CSV columns.
                String cr10String = String.format(Locale.ENGLISH, "%.1f", cr10);
                sw.append(cr10String + endOfLine);

                /* Cal */
                sw.append("Cal" + columnSeparator);
                // Calories are rounded to a whole number by %.0f.
                String calString = String.format(AHRMLocale.getDefault(), "%.0f", strapData.getCalories());
                sw.append(calString + endOfLine);

                /* Zones */
                sw.append((String) AHRMDataStorage.restoreData("ZONE4_NAME_KEY")
                                + columnSeparator + Integer.toString(strapZones.getZone4()) + endOfLine);
                // Each zone row pairs a stored display name with its count from strapZones, going
                // from zone 4 down to zone 0.
                sw.append((String)AHRMDataStorage.restoreData("ZONE3_NAME_KEY")
                                + columnSeparator + Integer.toString(strapZones.getZone3()) + endOfLine);
                sw.append((String)AHRMDataStorage.restoreData("ZONE2_NAME_KEY")
                                + columnSeparator + Integer.toString(strapZones.getZone2()) + endOfLine);
                sw.append((String)AHRMDataStorage.restoreData("ZONE1_NAME_KEY")
                                + columnSeparator + Integer.toString(strapZones.getZone1()) + endOfLine);
                sw.append((String)AHRMDataStorage.restoreData("ZONE0_NAME_KEY")
                                + columnSeparator + Integer.toString(strapZones.getZone0()) + endOfLine);

                sw.append(endOfLine);
            }

            /* History */
            {
                sw.append("{History}" + endOfLine);

                // Table header: one row per heart-rate sample, with the sample index written as
                // the second.
                sw.append("Sec" + columnSeparator + "HR_bpm" + columnSeparator + "DeltaRR_ms" + endOfLine);

                List<Integer> bpmList = strapData.getBpmList();
                List<Integer> deltaList = strapData.getDeltaList();

                for (int i = 0; i < bpmList.size(); i++) {

                    // Rows follow the bpm list. Where the delta list is shorter, the missing value
                    // is written as 0, and deltas beyond the bpm count are dropped. For example, 3
                    // bpm samples with 2 deltas give rows 0 and 1 with deltas and row 2 with 0.
                    sw.append(Integer.toString(i) + columnSeparator
                                + Integer.toString(bpmList.get(i)) + columnSeparator
                                + ((i < deltaList.size()) ? Integer.toString(deltaList.get(i)) : "0")
                                + endOfLine);
                }

                sw.append(endOfLine);
            }

            {
                /* Time */
                sw.append("Time" + columnSeparator);
                // The closing block repeats the duration and adds phone name, phone id, strap
                // details and app version; writeRRFile writes the same block.
                sw.append(AHRMUtil.secondsToTimeFormat(timeSec) + endOfLine);
                sw.append(endOfLine);

                /* Created by */
                sw.append("Created by" + columnSeparator);
                sw.append(AHRMUtil.getPhoneName() + endOfLine);

                /* Phone ID */
                sw.append("Phone ID" + columnSeparator);
                sw.append(AHRMUtil.getPhoneId(context) + endOfLine + endOfLine);

                /* Peripheral info */
                AHRMPeripheral peripheral = (AHRMPeripheral)AHRMDataStorage.restoreData("PERIPHERAL_KEY");

                // Strap rows appear only when a peripheral is stored; otherwise the app version
                // follows the phone id directly.
                if (peripheral != null) {
                    /* Name */
                    sw.append("Strap Name" + columnSeparator + peripheral.getName() + endOfLine);

                    /* MAC address */
                    sw.append("Strap MAC Address" + columnSeparator + peripheral.getAddress() + endOfLine);

                    /* Model */
                    sw.append("Strap Model" + columnSeparator + peripheral.getModelNumber() + endOfLine);

                    /* FW Version */
                    sw.append("Strap FW Version" + columnSeparator + peripheral.getFirmwareRevision() + endOfLine + endOfLine);
                }

                /* App version */
                sw.append("App Version" + columnSeparator + AHRMUtil.getAppVersion(context) + endOfLine);
            }

        } catch (IOException e) {
            // Errors are only printed; the file stays in the log list and may be partly written.
            e.printStackTrace();
        }
    }

    /**
     * Writes each RR interval on its own row as one column with no header, then a blank row and
     * the same trailing device block as writeFile; strapData must not be null.
     */
    public void writeRRFile(final Context context, final long timeMillis, final int timeSec, final AHRMStrapData strapData) {
        File file = createLogRRFile(context, timeMillis);

        try (FileOutputStream rrFos = new FileOutputStream(file);
             OutputStreamWriter wr = new OutputStreamWriter(rrFos)) {

            /* RR_Data */
            {
                List<Integer> rrIntervalList = strapData.getRrIntervalList();
                for (int i = 0; i < rrIntervalList.size(); i++) {
                    wr.append(Integer.toString(rrIntervalList.get(i)) + endOfLine);
                }

                wr.append(endOfLine);
            }

            {
                /* Time */
                wr.append("Time" + columnSeparator);
                wr.append(AHRMUtil.secondsToTimeFormat(timeSec) + endOfLine + endOfLine);

                /* Created by */
                wr.append("Created by" + columnSeparator);
                wr.append(AHRMUtil.getPhoneName() + endOfLine);

                /* Phone ID */
                wr.append("Phone ID" + columnSeparator);
                wr.append(AHRMUtil.getPhoneId(context) + endOfLine + endOfLine);

                /* Peripheral info */
                AHRMPeripheral peripheral = (AHRMPeripheral)AHRMDataStorage.restoreData("PERIPHERAL_KEY");

                if (peripheral != null) {
                    /* Name */
                    wr.append("Strap Name" + columnSeparator + peripheral.getName() + endOfLine);

                    /* MAC address */
                    wr.append("Strap MAC Address" + columnSeparator + peripheral.getAddress() + endOfLine);

                    /* Model */
                    wr.append("Strap Model" + columnSeparator + peripheral.getModelNumber() + endOfLine);

                    /* FW Version */
                    wr.append("Strap FW Version" + columnSeparator + peripheral.getFirmwareRevision() + endOfLine + endOfLine);
                }

                /* App version */
                wr.append("App Version" + columnSeparator + AHRMUtil.getAppVersion(context) + endOfLine);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one 595 x 841 point page with footer, logo, heart-rate and load figures, session date,
     * profile details, the chart view and the notes view, then saves it. A null context or view
     * returns at once with no file and no list entry. Null strapData or strapZones give zero
     * figures. Both views must already be laid out with non-zero width, since their widths divide
     * the scale factors.
     */
    public void writePdfFile(final Context context, final long timeMillis, final AHRMStrapData strapData, final AHRMStrapZones strapZones, int timeSec, final View chart, final View notes) {
        if (context == null || chart == null || notes == null) {
            return;
        }

        PdfDocument document = new PdfDocument();

        /* Paint */
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(14);

        /* create a page description */
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(595, 841, 1).create();
        /* start a page */
        PdfDocument.Page page = document.startPage(pageInfo);
        /* Get canvas */
        Canvas canvas = page.getCanvas();

        // All later coordinates are relative to the margins; save keeps this state so restore can
        // return to it after the header translations below.
        canvas.translate(marginLeft, marginTop);
        canvas.save();

        /* App name */
        canvas.drawText(context.getString(R.string.app_name), 0, footer, paint);

        /* App site web */
        paint.setTextAlign(Paint.Align.RIGHT);
        // The footer is drawn before any further translation, so its baselines sit 729 below the
        // top margin: the app name left-aligned at x 0 and the website right-aligned at 483.
        canvas.drawText(context.getString(R.string.app_website), footerRightPoint, footer, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        /* Logo */
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // The logo is resized to 113 x 42 points; the canvas first moves down by the 14-point text
        // size, so the logo top sits one text line below the margin.
        Bitmap logoBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_bmi);
        Bitmap newLogoBitmap = Bitmap.createScaledBitmap(logoBitmap, logoWidth, logoHeight, true);
        canvas.translate(0, paint.getTextSize());
        canvas.drawBitmap(newLogoBitmap, 0, 0, null);

        /* sensor data */
        int maxBpm = 0;
        int avgBpm = 0;
        int minBpm = 0;
        double calories = 0;

        if (strapData != null) {
            maxBpm = strapData.getMaxBpm();
            avgBpm = strapData.getAvgBpm();
            minBpm = strapData.getMinBpm();
            calories = strapData.getCalories();
        }

        String hrMaxString = String.format(AHRMLocale.getDefault(), "MAX = %d bpm", maxBpm);
        String hrAvgString = String.format(AHRMLocale.getDefault(), "AVG = %d bpm", avgBpm);
        String hrMinString = String.format(AHRMLocale.getDefault(), "MIN = %d bpm", minBpm);
        // The bpm lines sit right of the logo at x 201, on baselines 14, 35 and 56 below the logo
        // top (text size times 1, 2.5 and 4); the load figures below use the same baselines,
        // right-aligned at 483.
        canvas.drawText(hrMaxString, statisticsPartLeftTab, paint.getTextSize(), paint);
        canvas.drawText(hrAvgString, statisticsPartLeftTab, paint.getTextSize() * 2.5f, paint);
        canvas.drawText(hrMinString, statisticsPartLeftTab, paint.getTextSize() * 4.f, paint);

        int trimp = 0;
        double cr10 = 0;

        // TRIMP and CR10 stay 0 without zone data or with zero duration, which also keeps the
        // division away from zero minutes.
        if (strapZones != null && timeSec != 0) {
            trimp = strapZones.getTrimp(timeSec);
            cr10 = trimp / (timeSec / 60.);
        }

        /* TRIMP, CR10, Calories */
        paint.setTextAlign(Paint.Align.RIGHT);
        String trimpString = String.format(AHRMLocale.getDefault(), "TRIMP = %d", trimp);
        String cr10String = String.format(Locale.ENGLISH, "CR10 = %.1f", cr10);
        String calString = String.format(AHRMLocale.getDefault(), "%.0f Cal", calories);
        canvas.drawText(trimpString, footerRightPoint, paint.getTextSize(), paint);
        canvas.drawText(cr10String, footerRightPoint, paint.getTextSize() * 2.5f, paint);
        canvas.drawText(calString, footerRightPoint, paint.getTextSize() * 4.f, paint);
        paint.setTextAlign(Paint.Align.LEFT);

        /* Date */
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm", AHRMLocale.getDefault());
        String time = format.format(new Date(timeMillis));

        /* Date and name */
        canvas.translate(0, statisticsMarginTop);
        // From the logo top, the date sits 84 points down and the name 49 points further (3.5 text
        // lines). Max heart rate and the strap name then follow 21 points (1.5 lines) apart. The
        // translations accumulate, so each line is drawn at 0, 0.
        canvas.drawText(time, 0, 0, paint);
        canvas.translate(0, (int)(paint.getTextSize() * 3.5));
        // The stored name is drawn as is, not in the lowercased form used for file names.
        canvas.drawText((String) AHRMDataStorage.restoreData("NAME_KEY"), 0, 0, paint);

        /* Max HR */
        int maxHeartRate = (int)AHRMDataStorage.restoreData("MAX_HR_KEY");
        String maxHeartRateString = String.format(AHRMLocale.getDefault(), "HRmax = %d", maxHeartRate);
        canvas.translate(0, (int)(paint.getTextSize() * 1.5));
        canvas.drawText(maxHeartRateString, 0, 0, paint);

        /* Peripheral name */
        AHRMPeripheral peripheralSensor = (AHRMPeripheral)AHRMDataStorage.restoreData("PERIPHERAL_KEY");
        if (peripheralSensor != null) {
            // The strap line and its spacing are added only when a peripheral is stored; a missing
            // name is shown as Unknown.
            canvas.translate(0, (int)(paint.getTextSize() * 1.5));

            String name = peripheralSensor.getName();
            if (name == null) {
                name = "Unknown";
            }
            canvas.drawText(name, 0, 0, paint);
        }

        // Undoes the logo and text translations, so the chart is placed relative to the margin
        // origin.
        canvas.restore();

        /* Chart */
        float bmpScale = (float)chartMaxWidth / (float)chart.getWidth();
        chart.setDrawingCacheEnabled(true);
        // The drawing cache supplies the view's current pixels as a bitmap, so it is enabled and
        // built before being read.
        chart.buildDrawingCache();
        Bitmap chartBmp = chart.getDrawingCache();
        Bitmap scaledChartBmp = Bitmap.createScaledBitmap(chartBmp, (int)(chart.getWidth() * bmpScale), (int)(chart.getHeight() * bmpScale), true);
        canvas.translate(chartMarginLeft, chartMarginTop);
        canvas.drawBitmap(scaledChartBmp, 0, 0, null);

        /* Notes label */
        canvas.translate(-chartMarginLeft, (int)(chart.getHeight() * bmpScale) + 42 + notesMarginTop);
        // The canvas has moved back to the left margin, below the chart by its scaled height plus
        // 42 and 28 points. The notes view is now scaled to 483 points, the full width between the
        // margins. The label is drawn 28 points below the bottom of the scaled notes image, which
        // itself is drawn at 0, 0.
        bmpScale = (float)footerRightPoint / (float)notes.getWidth();
        canvas.drawText("Notes: ", 0, notes.getHeight() * bmpScale + notesMarginTop, paint);

        /* Notes */
        notes.setDrawingCacheEnabled(true);
        notes.buildDrawingCache();
        Bitmap notesBmp = notes.getDrawingCache();

        /* Scale bitmap */
        Bitmap scaledBmp = Bitmap.createScaledBitmap(notesBmp, (int)(notes.getWidth() * bmpScale), (int)(notes.getHeight() * bmpScale), true);
        canvas.translate(0, 0);

        canvas.drawBitmap(scaledBmp, 0, 0, null);

        /* finish the page */
        document.finishPage(page);

        /* Create pdf file */
        File file = createPdfFile(context, timeMillis);

        /* write the document content */
        try (FileOutputStream pdfFos = new FileOutputStream(file)) {
            // The document must still be open when written; it is closed after the try, also after
            // an IOException.
            document.writeTo(pdfFos);
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* close the document */
        document.close();
    }

    /**
     * Stretches bitmap to exactly width x height in a new ARGB_8888 bitmap without keeping the
     * aspect ratio. The source is drawn centred on the target, and a scale about the target centre
     * maps its edges onto the target edges. For example, 200 x 100 into 100 x 100 scales by 0.5 x
     * 1 and draws at x -50, which maps to 0, while its right edge 150 maps to 100.
     */
    public Bitmap createScaledBitmap(final Bitmap bitmap, final int width, final int height) {
        Bitmap outBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        float scaleX = (float)width / (float)bitmap.getWidth();
        float scaleY = (float)height / (float)bitmap.getHeight();
        float centerX = (float)width / 2.f;
        float centerY = (float)height / 2.f;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, centerX, centerY);

        Canvas canvas = new Canvas(outBitmap);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, centerX - (bitmap.getWidth() / 2), centerY - (bitmap.getHeight() / 2), new Paint(Paint.FILTER_BITMAP_FLAG));

        return outBitmap;
    }


    /**
     * Returns the newest summary CSV created by this instance, or null when none was created; the
     * two methods below do the same for the RR and PDF lists.
     */
    public File getLastLogFile() {
        if (logFilesList == null || logFilesList.isEmpty()) {
            return null;
        }

        return logFilesList.get(logFilesList.size() - 1);
    }

    public File getLastRRFile() {
        if (logRRFilesList == null || logRRFilesList.isEmpty()) {
            return null;
        }

        return logRRFilesList.get(logRRFilesList.size() - 1);
    }

    public File getLastPDFFile() {
        if (pdfFilesList == null || pdfFilesList.isEmpty()) {
            return null;
        }

        return pdfFilesList.get(pdfFilesList.size() - 1);
    }

    /**
     * @return false if the file wasn't found
     */
    public boolean delete(final File file) {
        // Searches the summary, RR and PDF lists in that order and removes the entry from the
        // first list holding an equal File; only the list entry is removed, and the file in the
        // directory is not touched here.
        for (File f : logFilesList) {
            if (f.equals(file)) {
                return logFilesList.remove(file);
            }
        }

        for (File f : logRRFilesList) {
            if (f.equals(file)) {
                return logRRFilesList.remove(file);
            }
        }

        for (File f : pdfFilesList) {
            if (f.equals(file)) {
                return pdfFilesList.remove(file);
            }
        }

        return false;
    }
}
