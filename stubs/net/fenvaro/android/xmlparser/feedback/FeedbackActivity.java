package net.fenvaro.android.xmlparser.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import config.AppConfig;

/** Stand-in for the maker's SDK feedback page: shows the contact address the app's AppConfig gives. */
public class FeedbackActivity extends AppCompatActivity {

    public static void start(Activity activity, int source) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra("source", source));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Feedback: " + ((AppConfig) getApplication()).getContactInfo().second);
        setContentView(text);
    }
}
