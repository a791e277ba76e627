package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import tools.audio.sound.voice.recorder.R;

/**
 * Speed choices 0.5x/1x/1.5x/2x shown above the anchor. The current speed is highlighted; a choice
 * goes to the listener set at that moment and closes the popup.
 */
public class PlaybackSpeedPopup extends PopupWindow implements View.OnClickListener {

    public interface SpeedSelectListener {
        void onSpeed1x();

        void onSpeed1_5x();

        void onSpeed2x();

        void onSpeed0_5x();
    }

    private static final int[] IDS = {R.id.tv_speed_0_5x, R.id.tv_speed_1x, R.id.tv_speed_1_5x, R.id.tv_speed_2x};
    private static final float[] SPEEDS = {0.5f, 1f, 1.5f, 2f};
    private SpeedSelectListener listener;

    public PlaybackSpeedPopup(Context context, float currentSpeed) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_playback_speed, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        for (int i = 0; i < IDS.length; i++) {
            View item = getContentView().findViewById(IDS[i]);
            item.setOnClickListener(this);
            item.setBackgroundColor(SPEEDS[i] == currentSpeed ? context.getResources().getColor(R.color.colorAccent) : Color.TRANSPARENT);
        }
    }

    public void setSpeedSelectListener(SpeedSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Places the popup so its bottom sits anchorHeight above the anchor's bottom edge.
     */
    public void show(View anchor, int anchorHeight) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, 0, -(anchorHeight + getContentView().getMeasuredHeight()));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            if (id == R.id.tv_speed_0_5x) {
                listener.onSpeed0_5x();
            } else if (id == R.id.tv_speed_1x) {
                listener.onSpeed1x();
            } else if (id == R.id.tv_speed_1_5x) {
                listener.onSpeed1_5x();
            } else {
                listener.onSpeed2x();
            }
        }
        dismiss();
    }
}
