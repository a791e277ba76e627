/*
 * Holds the permission groups each feature requests and the request codes used to match their
 * results. The codes are mutable static ints.
 */
package app.util;

import android.Manifest;

public class PermissionConstants {

    public static final String[] recordAudioPermissions = {Manifest.permission.RECORD_AUDIO};
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] mediaAudioPermissions = {Manifest.permission.READ_MEDIA_AUDIO};

    public static int shareRequestCode = 123;
    public static int playerRequestCode = 431;
}
