/*
 * Shows a static help screen by filling three text views from HTML string resources. Only the last
 * text view is made to scroll inside its own bounds. The action bar's up arrow closes the screen
 * by finishing the activity.
 */
package com.talbetix.hr_monitor.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.talbetix.hr_monitor.R;

public class AHRMHelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView introductionTextView = findViewById(R.id.introductionTextView);
        introductionTextView.setText(Html.fromHtml(getString(R.string.introduction_text)));

        TextView cr10TextView = findViewById(R.id.cr10TextView);
        cr10TextView.setText(Html.fromHtml(getString(R.string.cr10_text)));

        TextView helpTextView = findViewById(R.id.helpTextView);
        // Lets the help text scroll by touch within its own view.
        helpTextView.setMovementMethod(new ScrollingMovementMethod());
        helpTextView.setText(Html.fromHtml(getString(R.string.help_text)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes this screen rather than opening a parent activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
