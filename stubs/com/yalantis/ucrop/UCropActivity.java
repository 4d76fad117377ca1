package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for uCrop's crop screen (the library can't be had here). It crops at once, without a
 * screen: the centre of the picture at the asked aspect ratio, scaled down to the asked maximum
 * size, written to the output uri as PNG (or JPEG when the output name ends in .jpg). The result is
 * RESULT_OK with the output uri, or UCrop.RESULT_ERROR with the Throwable in UCrop.EXTRA_ERROR.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            Bitmap cropped = crop(decode((Uri) intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)),
                    intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            try (OutputStream out = getContentResolver().openOutputStream(output)) {
                String name = String.valueOf(output.getLastPathSegment()).toLowerCase();
                boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
                cropped.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception | OutOfMemoryError e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private Bitmap decode(Uri input) throws Exception {
        try (InputStream in = getContentResolver().openInputStream(input)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IllegalArgumentException("not a picture: " + input);
            }
            return bitmap;
        }
    }

    /** An aspect of 0 keeps the picture's own; a maximum of 0 sets no limit. */
    static Bitmap crop(Bitmap source, float aspectX, float aspectY, int maxWidth, int maxHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = Math.round(height * aspectX / aspectY);
            } else {
                height = Math.round(width * aspectY / aspectX);
            }
        }
        float scale = 1f;
        if (maxWidth > 0 && width > maxWidth) scale = Math.min(scale, (float) maxWidth / width);
        if (maxHeight > 0 && height > maxHeight) scale = Math.min(scale, (float) maxHeight / height);
        Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2, width, height);
        if (scale < 1f) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        }
        return cropped;
    }
}
