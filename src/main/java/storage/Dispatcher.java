/*
 * Returns the app's external files subfolder "sound_recorder" as a string. CloudBackupViewModel
 * restores into the same folder.
 */
package storage;

import cn.fenvaro.soundrecorder.app.MyApplication;

/** Where the cutter writes: the recordings folder that the Files tab lists. */
public final class Dispatcher {
    public static String baseDir() {
        return MyApplication.getAppContext().getExternalFilesDir("sound_recorder") + "";
    }
}
