/*
 * Stand-in for cwac-cam2's VideoRecorderActivity (not served): "records" a video, a placeholder
 * file (no codec runs here) written into the output Uri, within the size limit if one is given.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;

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
