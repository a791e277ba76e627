/*
 * Keeps the playback screen in step with edits made in the mark list dialog. It disables the list
 * button once all marks are deleted, and after any change it redraws the marks and re-enables the
 * mark button if no mark lies near the playhead.
 */
package cn.fenvaro.soundrecorder.activity;

import cn.fenvaro.soundrecorder.dialog.MarkListDialog;

class MarkListCallback implements MarkListDialog.MarkListListener {
    final PlaySoundRecordActivity activity;

    @Override
    public void onAllMarksDeleted()
    {
        activity.markListButton.setEnabled(false);
        activity.markListButton.setAlpha(0.5f);
    }



    @Override
    public void onMarksChanged()
    {
        activity.markView.setMarkEntity(activity.markList);
        if(activity.isNoMarkNearby() && !activity.markButton.isEnabled()) {
            activity.setMarkButtonEnabled(true);
        }
    }

    MarkListCallback(final PlaySoundRecordActivity activity) {
        this.activity = activity;
    }
}
