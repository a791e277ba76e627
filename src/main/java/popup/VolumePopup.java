package popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import tools.audio.sound.voice.recorder.R;

/**
 * A seek bar over the system music volume, shown above the anchor.
 */
public class VolumePopup extends PopupWindow {
    private final SeekBar volumeBar;

    public VolumePopup(Context context, AudioManager audioManager) {
        super(LayoutInflater.from(context).inflate(R.layout.popup_volume, null),
                context.getResources().getDimensionPixelSize(R.dimen.dp_200), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        volumeBar = getContentView().findViewById(R.id.sb_volume);
        volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void show(View anchor, int anchorHeight) {
        getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        showAsDropDown(anchor, 0, -(anchorHeight + getContentView().getMeasuredHeight()));
    }

    public void setVolume(int volume) {
        volumeBar.setProgress(volume);
    }
}
