/*
 * Stand-in for cwac-cam2's CameraActivity (not served): "takes" a picture, a small solid image
 * written as JPEG into the output Uri.
 */
package com.commonsware.cwac.cam2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.OutputStream;

public class CameraActivity extends AbstractCameraActivity {
    @Override
    protected void writeCapture(OutputStream out) {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(40, 110, 180));
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }

    public static class IntentBuilder extends AbstractCameraActivity.IntentBuilder<IntentBuilder> {
        public IntentBuilder(Context context) {
            super(context, CameraActivity.class);
        }
    }
}
