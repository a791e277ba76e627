package net.fenvaro.android.xmlparser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Stand-in for the maker's SDK privacy page: shows the policy address it was opened with (no web view). */
public class PrivacyActivity extends AppCompatActivity {

    public static void start(Context context, String url) {
        Intent intent = new Intent(context, PrivacyActivity.class).putExtra("url", url);
        if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Privacy policy: " + getIntent().getStringExtra("url"));
        setContentView(text);
    }
}
