package com.welvelia.pns.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welvelia.pns.R;

// Shows the title and text it is started with, and a button that closes it.
public class DialogInfo extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog_info);
        setTitle(getIntent().getStringExtra("title"));
        ((TextView) findViewById(R.id.info_text)).setText(getIntent().getStringExtra("text"));
        findViewById(R.id.close).setOnClickListener(v -> finish());
    }
}
