package net.fenvaro.android.xmlparser.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the maker's SDK splash screen: shows the app name and a privacy link, calls
 * initData(), then after splashTimeout opens getMainActivityClass() and finishes. No app-open ad.
 */
public abstract class AbstractLaunchActivity extends AppCompatActivity {
    protected long splashTimeout = 2000L;
    private final Handler handler = new Handler(Looper.getMainLooper());

    protected abstract Class getMainActivityClass();

    protected void initData() {
    }

    protected void openPrivacyPolicy() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView name = new TextView(this);
        name.setText(getApplicationInfo().loadLabel(getPackageManager()));
        name.setTextSize(28);
        name.setGravity(Gravity.CENTER);
        TextView privacy = new TextView(this);
        privacy.setText("Privacy policy");
        privacy.setPadding(0, 48, 0, 0);
        privacy.setGravity(Gravity.CENTER);
        privacy.setOnClickListener(v -> openPrivacyPolicy());
        root.addView(name);
        root.addView(privacy);
        setContentView(root);
        initData();
        handler.postDelayed(() -> {
            startActivity(new Intent(this, getMainActivityClass()));
            finish();
        }, splashTimeout);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
