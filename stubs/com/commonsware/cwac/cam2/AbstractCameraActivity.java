/*
 * Stand-in for CommonsWare's cwac-cam2 camera activities (not served). There is no camera here:
 * started by its intent, the activity writes a capture into the output Uri that the intent names
 * (a small picture, or for a video a placeholder recording) and returns it, as a camera app does.
 */
package com.commonsware.cwac.cam2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.OutputStream;

public abstract class AbstractCameraActivity extends Activity {
    public enum Quality { LOW, HIGH }

    protected abstract void writeCapture(OutputStream out) throws Exception;

    /** The Uri handed back for a capture written into [output]. */
    protected Uri saved(Uri output) throws Exception {
        return output;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = getContentResolver().openOutputStream(output)) {
            writeCapture(out);
            setResult(RESULT_OK, new Intent().setData(saved(output)));
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @SuppressWarnings("unchecked")
    public abstract static class IntentBuilder<T extends IntentBuilder> {
        protected final Intent result;

        protected IntentBuilder(Context context, Class<?> activity) {
            result = new Intent(context, activity);
        }

        public T to(Uri output) {
            result.putExtra(MediaStore.EXTRA_OUTPUT, output);
            return (T) this;
        }

        /**
         * The modes are ignored here, unlike in cwac-cam2, whose builder stores them as an intent
         * extra; the flash-switch, orientation-lock and quality setters below likewise add nothing
         * to the intent.
         */
        public T flashModes(FlashMode[] modes) {
            return (T) this;
        }

        public T allowSwitchFlashMode() {
            return (T) this;
        }

        public T orientationLockMode(OrientationLockMode mode) {
            return (T) this;
        }

        public T quality(Quality quality) {
            return (T) this;
        }

        public Intent build() {
            return result;
        }
    }
}
