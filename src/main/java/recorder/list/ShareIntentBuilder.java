/*
 * Builds a share intent for the given AudioFiles. Each non-folder path is turned into a content
 * Uri through FileProvider, and files the provider rejects are skipped. With no usable file it
 * returns null. With one it builds ACTION_SEND, typed from that file's name. With several it
 * builds ACTION_SEND_MULTIPLE, typed as any.
 */
package recorder.list;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class ShareIntentBuilder {
    public static Intent createShareIntent(ArrayList<AudioFile> files,Context context) {
        ArrayList<Uri> sendUris = new ArrayList<Uri>();
        // Used only when exactly one Uri is collected, and in that case it holds that file's type.
        String singleType = "*/*";

        for (AudioFile fileInfo : files) {
            if(fileInfo.isFolder){
                continue;
            }
            File file = new File(fileInfo.path);
            final Uri uri;

            try {
                uri = FileProvider.getUriForFile(
                        context, "fenvaro.tools.soundrecorder.fileprovider", file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                continue;
            }
            // Typed only once the provider accepts the file, so a skipped file cannot set it.
            singleType = guessMimeType(fileInfo.name);
             sendUris.add(uri);
        }

        if(sendUris.size() == 0){
            return null;
        }

        final boolean sendMultiple = sendUris.size() > 1;

        final Intent intent = new Intent(sendMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);

        if (sendMultiple) {
            // Several files may have different types, so the wildcard type is used.
            intent.setType("*/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, sendUris);
        } else {
            intent.setType(singleType);
            intent.putExtra(Intent.EXTRA_STREAM, sendUris.get(0));
        }
        return intent;
    }


    private static String guessMimeType(String path) {
        final int lastDot = path.lastIndexOf('.');
        if (lastDot == -1) {
            return "*/*";
        }
        final String extension = path.substring(lastDot + 1, path.length()).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(extension.equals("mtz")){
            mime="application/miui-mtz";
        }
        if (mime != null) {
            return mime;
        }

        return "*/*";
    }
}
