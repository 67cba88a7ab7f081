/*
 * Stand-in for cwac-cam2's VideoRecorderActivity (not served): "records" a video, a placeholder
 * file (no codec runs here) written into the output Uri, within the size limit if one is given.
 * As a device camera does, it also saves the recording in its own file (under the name asked
 * for), registers that in the MediaStore and returns the MediaStore Uri (_data = the file's path).
 */
package com.commonsware.cwac.cam2;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class VideoRecorderActivity extends AbstractCameraActivity {
    static final String EXTRA_SIZE_LIMIT = "cwac_cam2_size_limit";

    @Override
    protected void writeCapture(OutputStream out) throws Exception {
        byte[] recording = "placeholder video recording".getBytes(StandardCharsets.US_ASCII);
        int limit = getIntent().getIntExtra(EXTRA_SIZE_LIMIT, Integer.MAX_VALUE);
        out.write(recording, 0, Math.min(limit, recording.length));
    }

    @Override
    protected Uri saved(Uri output) throws Exception {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            writeCapture(out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, file.getPath());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        return getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static class IntentBuilder extends AbstractCameraActivity.IntentBuilder<IntentBuilder> {
        public IntentBuilder(Context context) {
            super(context, VideoRecorderActivity.class);
        }

        public IntentBuilder sizeLimit(int limit) {
            result.putExtra(EXTRA_SIZE_LIMIT, limit);
            return this;
        }

        public IntentBuilder chronoType(ChronoType type) {
            return this;
        }
    }
}
