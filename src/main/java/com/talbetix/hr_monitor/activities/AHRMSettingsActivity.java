/*
 * Builds one labelled EditText for each entry in KEYS, plus a gender radio pair and a
 * keep-screen-on check box, each filled from AHRMDataStorage. The initial value is kept per key.
 * When the screen finishes, onPause compares each field with that value and stores only what
 * differs. A stored Integer makes its field numeric and makes onPause parse the new text as a
 * number.
 */
package com.talbetix.hr_monitor.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;
import com.talbetix.hr_monitor.storage.AHRMDataStorage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits the user's settings. Each field shows the value AHRMDataStorage holds; on leaving, only
 * the fields that changed are stored, so an untouched max HR keeps following gender and age.
 */
public class AHRMSettingsActivity extends AppCompatActivity {

    /**
     * In the order of R.array.settings_labels. Each field is tagged with its key.
     */
    private static final String[] KEYS = {
            AHRMDataStorage.NAME_KEY, AHRMDataStorage.AGE_KEY, AHRMDataStorage.WEIGHT_KEY,
            AHRMDataStorage.MAX_HR_KEY, AHRMDataStorage.ZONE1_KEY, AHRMDataStorage.ZONE2_KEY,
            AHRMDataStorage.ZONE3_KEY, AHRMDataStorage.ZONE4_KEY, AHRMDataStorage.ZONE0_NAME_KEY,
            AHRMDataStorage.ZONE1_NAME_KEY, AHRMDataStorage.ZONE2_NAME_KEY,
            AHRMDataStorage.ZONE3_NAME_KEY, AHRMDataStorage.ZONE4_NAME_KEY};

    /**
     * Insertion order follows KEYS, so fields are saved in the same order they were added.
     */
    private final Map<String, EditText> mFields = new LinkedHashMap<>();
    /**
     * The value shown when the screen opened, used to tell an edit from an untouched field.
     */
    private final Map<String, Object> mInitialValues = new HashMap<>();
    private RadioButton mFemaleButton;
    private CheckBox mKeepScreenOnCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout layout = findViewById(R.id.settingsLayout);
        String[] labels = getResources().getStringArray(R.array.settings_labels);
        // labels is indexed in step with KEYS, so R.array.settings_labels needs at least as many
        // entries as KEYS.
        for (int i = 0; i < KEYS.length; i++) {
            Object value = AHRMDataStorage.restoreData(KEYS[i]);
            mInitialValues.put(KEYS[i], value);
            TextView label = new TextView(this);
            label.setText(labels[i]);
            layout.addView(label);
            EditText field = new EditText(this);
            field.setTag(KEYS[i]);
            // String.valueOf turns a null stored value into the text "null". onPause compares with
            // the same conversion, so an untouched field of that kind is not stored.
            field.setText(String.valueOf(value));
            // The type of the stored value sets both the keyboard and how onPause stores the edit.
            if (value instanceof Integer) {
                field.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            layout.addView(field);
            mFields.put(KEYS[i], field);
        }

        RadioGroup genderGroup = new RadioGroup(this);
        genderGroup.setOrientation(RadioGroup.HORIZONTAL);
        RadioButton maleButton = new RadioButton(this);
        maleButton.setText(R.string.male);
        mFemaleButton = new RadioButton(this);
        mFemaleButton.setText(R.string.female);
        genderGroup.addView(maleButton);
        genderGroup.addView(mFemaleButton);
        // GENDER_KEY 0 is male, any other value female.
        boolean female = (int) AHRMDataStorage.restoreData(AHRMDataStorage.GENDER_KEY) != 0;
        (female ? mFemaleButton : maleButton).setChecked(true);
        layout.addView(genderGroup);

        mKeepScreenOnCheckBox = new CheckBox(this);
        mKeepScreenOnCheckBox.setText(R.string.keep_screen_on);
        mKeepScreenOnCheckBox.setChecked((boolean) AHRMDataStorage.restoreData(AHRMDataStorage.KEEP_SCREEN_ON_KEY));
        layout.addView(mKeepScreenOnCheckBox);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back and Up both finish the screen, and its last pause stores the changes. An empty or
     * non-numeric number field keeps its stored value.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Pauses that do not end the screen, such as another window coming to the front, store
        // nothing.
        if (!isFinishing()) {
            return;
        }
        for (Map.Entry<String, EditText> field : mFields.entrySet()) {
            String key = field.getKey();
            String text = field.getValue().getText().toString().trim();
            Object initial = mInitialValues.get(key);
            // Comparison is by trimmed text. For example, an age shown as "30" and left alone is
            // skipped, while "031" differs as text, parses to 31 and is stored.
            if (text.equals(String.valueOf(initial))) {
                continue;
            }
            if (initial instanceof Integer) {
                try {
                    AHRMDataStorage.storeData(Integer.parseInt(text), key);
                } catch (NumberFormatException ignored) {
                }
            } else {
                AHRMDataStorage.storeData(text, key);
            }
        }

        // Female stores 1 and male 0. Both flags are compared with the value stored now rather
        // than with mInitialValues.
        int gender = mFemaleButton.isChecked() ? 1 : 0;
        if (gender != (int) AHRMDataStorage.restoreData(AHRMDataStorage.GENDER_KEY)) {
            AHRMDataStorage.storeData(gender, AHRMDataStorage.GENDER_KEY);
        }
        boolean keepScreenOn = mKeepScreenOnCheckBox.isChecked();
        if (keepScreenOn != (boolean) AHRMDataStorage.restoreData(AHRMDataStorage.KEEP_SCREEN_ON_KEY)) {
            AHRMDataStorage.storeData(keepScreenOn, AHRMDataStorage.KEEP_SCREEN_ON_KEY);
        }
    }
}
