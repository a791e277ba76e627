package net.fenvaro.android.xmlparser.gift;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import promotion.AdsUtils2;

/** Stand-in for the maker's SDK recommended-apps page: lists how many gift apps the promotion stand-in holds. */
public class GiftWithGameActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Recommended apps: " + AdsUtils2.getGiftCount());
        setContentView(text);
    }
}
