/*
 * Stand-in for the crash reporter's notification screen (the reporting service is not rebuilt
 * here): it shows the text passed under "com.crittercism.notification".
 */
package com.crittercism;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("com.crittercism.notification"));
        setContentView(text);
    }
}
