/*
 * Lets a fragment get a square bitmap, either picked from the gallery or taken with the camera,
 * passing the image through uCrop when that can be launched and decoding it directly when it
 * cannot. Each step starts another activity for a result under one of three request codes, and the
 * host must pass its onActivityResult calls to onActivityResult here so the next step runs. The
 * camera photo and the crop output are temp files in a folder on external storage. Their paths
 * stay in cameraFile and cropFile between steps, and cleanup deletes both once a bitmap is
 * delivered or a step fails. These two fields hold one pick at a time, so starting a second pick
 * before the first ends replaces them.
 */
package com.qihoo.safe.clonemaster.customize;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;

import com.growingio.android.sdk.agent.VdsAgent;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * 根据 Request Code 区分行为，比如 R_PICK_PICTURE 代表选图片；R_TAKE_PHOTO 代表照相；
 * R_CROP_PICTURE 代表裁剪图片。
 * <p>自行处理了 onActivityResult() 相关的代码。</p>
 *
 */
public class ImagePicker {

    /**
     * Called with the final bitmap after toThumbnail has scaled it to outputSize by outputSize.
     */
    public interface ImageCallback {
        void onImageReady(Bitmap bitmap);
    }

    public ImagePicker(int outputSize) {
        this.outputSize = outputSize;

        // Only zero is rejected here; the value is used both as uCrop's maximum result size and as
        // the thumbnail edge length.
        if (this.outputSize == 0) {
            throw new IllegalArgumentException("Zero size is not valid");
        }
    }

    private static final String TAG = ImagePicker.class.getSimpleName();

    private final int outputSize;
    /**
     * One shared gallery intent for every instance; its MIME filter is set once in the static
     * block below.
     */
    private static final Intent pickIntent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
    static {
        pickIntent.setType("image/*");
    }

    private static File getOutputDir(Context context) {
        // The folder is named after the app's package and sits under the external storage root;
        // mkdirs failure is not checked, so a later createTempFile reports it as an IOException.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() +
                File.separator + context.getPackageName() + File.separator);

        // 创建目录；
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }

        // An empty .nomedia file makes the media scanner skip this folder, so temp camera and crop
        // images do not show up in galleries.
        File nomedia = new File(dir.getAbsolutePath() + File.separator + ".nomedia");
        if (!nomedia.exists()) {
            try {
                //noinspection ResultOfMethodCallIgnored
                nomedia.createNewFile();
            } catch (IOException e) {
                // A failed .nomedia is only logged; the folder is still returned and used.
                Logger.warn(TAG, "create .nomedia failed: %s", nomedia);
            }
        }

        return dir;
    }

    private static File createTempFile(Context context, String prefix, String extension) throws IOException {
        // Each call gives a new unique name such as camera123.jpg, so a new pick never overwrites
        // an earlier temp file.
        return File.createTempFile(prefix, extension, getOutputDir(context));
    }

    private void launchPick(ActivityHost activityHost) {

        startActivitySafely(activityHost, pickIntent, R_PICK_PICTURE);
    }

    public void pickImage(Fragment fragment) {
        launchPick(ActivityHost.fromFragment(fragment));
    }


    /**
     * Set when the camera is launched and read when its result comes back; cleared and deleted by
     * cleanup.
     */
    private File cameraFile;

    private void startCamera(ActivityHost activityHost) {
        Context context = activityHost.getContext();

        try {
            // The file must exist before the camera starts, because the FileProvider Uri below
            // points at it and the camera writes into it.
            cameraFile = createTempFile(context, "camera", ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // A file of this app is handed to the camera through the FileProvider: MediaStore refuses
            // a _data path from Android 10 on.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cameraFile));
            // Without this grant the camera app could not write through the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // If creating the file throws, no activity is started and nothing is left to clean up.
            startActivitySafely(activityHost, intent, R_TAKE_PHOTO);
        } catch (IOException e) {
            Logger.error(TAG, "createTempFile failed", e);
        }
    }

    public void takePhoto(Fragment fragment) {
        startCamera(ActivityHost.fromFragment(fragment));
    }


    /**
     * Crop destination set by prepareUcropIntent; read when the crop result arrives and deleted by
     * cleanup.
     */
    private File cropFile;

    private Intent prepareUcropIntent(Context ctx, Uri uri) {
        Intent ucropIntent = null;

        try {
            // cropFile is assigned before the uCrop intent is built, so cleanup still deletes the
            // file if building the intent then fails.
            cropFile = createTempFile(ctx, "crop", ".png");
            UCrop.Options options = new UCrop.Options();
            options.setToolbarColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            options.setStatusBarColor(ContextCompat.getColor(ctx, R.color.colorAccent));
            options.setActiveWidgetColor(ContextCompat.getColor(ctx, R.color.colorAccent));

            // A 1:1 aspect ratio with both maxima at outputSize yields a square of at most
            // outputSize pixels per side.
            UCrop ucrop = UCrop.of(uri, Uri.fromFile(cropFile))
                    .withAspectRatio(1.0F, 1.0F)
                    .withMaxResultSize(outputSize, outputSize)
                    .withOptions(options);

            ucropIntent = ucrop.getIntent(ctx);
        } catch (Exception e) {
            Logger.error(TAG, "prepareUcropIntent: createTempFile failed", e);
        }

        // Null when any step above throws; startImageCrop then passes the null on to
        // startActivitySafely.
        return ucropIntent;
    }

    private boolean startImageCrop(ActivityHost activityHost, Uri uri) {
        Logger.debug(TAG, "startImageCrop: %s", uri);
        Context context = activityHost.getContext();
        return startActivitySafely(activityHost, prepareUcropIntent(context, uri), R_CROP_PICTURE);
    }

    /**
     * Catches any exception from the launch and reports it as false, so callers can fall back to
     * decoding the image themselves instead of crashing.
     */
    private boolean startActivitySafely(ActivityHost activityHost, @Nullable Intent intent, int requestCode) {
        boolean result = true;
        try {
            activityHost.startActivity(intent, requestCode);
            Logger.debug(TAG, "startActivityForResult: %s, %d", intent, requestCode);
        } catch (Exception e) {
            Logger.error(TAG, "startActivityForResult failed", e);
            result = false;
        }
        return result;
    }

    /**
     *
     * @return 返回true代表处理完毕，不再需要外部继续处理。
     */
    private boolean handleActivityResult(final ActivityHost activityHost, final int requestCode, int resultCode, Intent data, final ImageCallback imageCallback) {
        // Returns true when this class took care of the result; false for a non-OK result, an
        // unknown request code, or any exception.
        Logger.debug(TAG, "handleActivityResult: %d, %d, %s", requestCode, resultCode, data);

        if (resultCode != Activity.RESULT_OK) {
            Throwable cropError = null;
            // uCrop's error result code and its error extra
            if (resultCode == UCrop.RESULT_ERROR) {
                // uCrop sends its failure as a Throwable in this extra; it is only logged.
                cropError = (Throwable) data.getSerializableExtra(UCrop.EXTRA_ERROR);
            }
            Logger.warn(TAG, "onActivityResult failed, %d, %d, %s", requestCode, resultCode, cropError);
            // Temp files are removed for any of the three codes, so a cancelled camera or crop
            // leaves no files behind.
            if (requestCode == R_PICK_PICTURE || requestCode == R_TAKE_PHOTO || requestCode == R_CROP_PICTURE) {
                cleanup();
            }
            return false;
        }

        try {
            switch (requestCode) {
                case R_PICK_PICTURE:
                    Uri uri = data.getData();

                    // 把URI转成的file path；
                    String realUriPath = getRealPathFromUri(activityHost.getContext(), uri);
                    // When the gallery Uri maps to a file path, uCrop gets a file Uri; otherwise
                    // the original content Uri is kept.
                    if (realUriPath != null) {
                        Logger.debug(TAG, "use real path uri: " + realUriPath);
                        uri = Uri.fromFile(new File(realUriPath));
                    }

                    boolean cropSuccess = startImageCrop(activityHost, uri);

                    if (!cropSuccess) {
                        // load directly
                        try {
                            // Fallback reads the original Uri from the result rather than the
                            // resolved file path.
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(activityHost.getContext().getContentResolver(), data.getData());
                            deliverBitmap(bitmap, imageCallback);
                        } catch (IOException e) {
                            Logger.error(TAG, "load bitmap failed");
                        }
                    }
                    // True even when the direct load failed, because the result was still consumed
                    // here.
                    return true;

                case R_TAKE_PHOTO:
                    // Copied to a final local because the Runnables run later, after the AsyncTask
                    // finishes.
                    final File file = cameraFile;
                    // The camera may return before the photo is fully written, so the crop waits
                    // until the file is no longer empty.
                    waitForFile(activityHost.getContext(), file, new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug(TAG, "src file length: %d", file.length());

                            // On success the flow goes on in the R_CROP_PICTURE result; on failure
                            // the photo is decoded with its EXIF rotation and delivered here.
                            boolean crop = startImageCrop(activityHost, Uri.fromFile(file));
                            if (!crop) {
                                Logger.error(TAG, "startImageCrop failed");
                                Bitmap bitmap = decodeBitmapWithRotation(file);
                                deliverBitmap(bitmap, imageCallback);
                            }
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            // The wait failed or was interrupted, so both temp files are deleted.
                            cleanup();
                        }
                    });
                    // falls through

                case R_CROP_PICTURE:
                    // Reached both from a crop result and by fall-through from the camera case;
                    // nothing is decoded unless cropFile is set.
                    if (cropFile != null) {
                        // deliverBitmap calls cleanup, which deletes the crop file and any camera
                        // file.
                        Bitmap bitmap = decodeBitmapWithRotation(cropFile);
                        deliverBitmap(bitmap, imageCallback);
                    }
                    return true;
            }
        } catch (Exception e) {
            Logger.error(TAG, "handleResult failed", e);
            cleanup();
        }

        return false;
    }

    private void waitForFile(final Context context, final File file, final Runnable onReady, final Runnable onFail) {
        // doInBackground polls off the main thread while the non-cancelable progress dialog blocks
        // the UI; onPreExecute and onPostExecute run on the main thread.
        new AsyncTask<File, Integer, Boolean>() {
            ProgressDialog progressDialog;

            @Override
            protected Boolean doInBackground(File... params) {
                Logger.debug(TAG, "start wait for file ready: %s", params[0]);
                long startTime = SystemClock.uptimeMillis();

                final int READY_TIMEOUT = 10000;
                // Checks the size once per second. If the file stays empty, the loop ends once
                // more than 10000 ms have passed, which is after about eleven sleeps.
                while (params[0].length() == 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.error(TAG, "exception", e);
                        return false;
                    }

                    long duration = SystemClock.uptimeMillis() - startTime;
                    if (duration > READY_TIMEOUT) {
                        Logger.debug(TAG, "file NOT ready after %d ms", duration);
                        return false;
                    }
                }

                Logger.debug(TAG, "file ready after %d ms (%s)", SystemClock.uptimeMillis() - startTime, file.length());
                return true;
            }

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(R.string.message_wait_for_picture));
                progressDialog.setCancelable(false);
                VdsAgent.showDialog(progressDialog);
            }


            @Override
            protected void onPostExecute(Boolean ready) {
                if (ready) {
                    // The callback runs before the dialog is dismissed, so the dialog stays up
                    // while the crop activity is being launched.
                    onReady.run();
                } else {
                    onFail.run();
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }.execute(file);
    }

    /**
     *
     * @param fragment needed to show progress dialog etc.
     */
    public boolean onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data, final ImageCallback imageCallback) {
        // The Fragment is wrapped so that follow-up steps, such as the crop launched after a pick,
        // also return their results to this fragment.
        return handleActivityResult(ActivityHost.fromFragment(fragment), requestCode, resultCode, data, imageCallback);
    }

    private void deliverBitmap(Bitmap bitmap, ImageCallback imageCallback) {
        // cleanup below runs whether or not a callback was given.
        if (imageCallback != null)
            imageCallback.onImageReady(toThumbnail(bitmap));

        // Runs after the callback, so the callback gets a decoded bitmap while the source files
        // are deleted right after.
        cleanup();
    }

    /**
     * Deletes both temp files and clears both fields; a second call does nothing because both
     * fields are then null.
     */
    private void cleanup() {
        Logger.debug(TAG, "cleanup: %s, %s", cropFile, cameraFile);

        if (cropFile != null) {
            // noinspection ResultOfMethodCallIgnored
            cropFile.delete();
            cropFile = null;
        }

        if (cameraFile != null) {
            // noinspection ResultOfMethodCallIgnored
            cameraFile.delete();
            cameraFile = null;
        }
    }

    private Bitmap toThumbnail(Bitmap bitmap) {
        // A bitmap already at outputSize by outputSize is returned as is. Otherwise ThumbnailUtils
        // scales it and crops the center; for example, with outputSize 192, a 300 by 200 image
        // becomes 192 by 192.
        return bitmap.getWidth() != outputSize || bitmap.getHeight() != outputSize
                ? ThumbnailUtils.extractThumbnail(bitmap, outputSize, outputSize)
                : bitmap;
    }


    @SuppressWarnings("deprecation")
    private Bitmap decodeBitmapWithRotation(File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());

        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            Matrix matrix = new Matrix();
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            boolean needFix = true;
            // Only the three pure rotations are corrected; flipped and transposed orientations
            // fall to the default and leave the bitmap as decoded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                default:
                    needFix = false;
                    break;
            }

            Logger.debug(TAG, "need to correct? %b", needFix);

            if (needFix) {
                // For ROTATE_90 a 4000 by 3000 photo becomes 3000 by 4000; filtering smooths the
                // rotated pixels.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

        } catch (IOException e) {
            // When the EXIF data cannot be read, the bitmap is returned without rotation.
            Logger.warn(TAG, "decodeBitmapWithRotation failed", e);

        }

        return bitmap;
    }

    // Resolves a content Uri to its file path through the _data column.
    public static String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null,
                    null, null);
            int columnIndex = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // If the query yields no row, getString on the unmoved cursor throws, and that failure
            // returns null like any other.
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        } catch (Exception e) {
            Logger.warn(TAG, "getRealPathFromUri: " + e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Uri getMediaUriForFile(Context ctx, File file)
    {
        String filePath = file.getAbsolutePath();
        Cursor cursor = ctx.getContentResolver()
                .query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.Media._ID},
                        MediaStore.Images.Media.DATA + "=? ",
                        new String[]{filePath}, null);
        Uri uri = null;
        if (cursor != null && cursor.moveToFirst())
        {
            int id = cursor
                    .getInt(cursor
                            .getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            cursor.close();
            uri = Uri.withAppendedPath(baseUri, "" + id);
        } else
        {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists())
            {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        values);
            }
        }
        return uri;
    }

    /**
     * Request codes for the three steps; the host fragment must not use these values for its own
     * requests.
     */
    private static final int R_PICK_PICTURE = 1;
    private static final int R_TAKE_PHOTO = 2;
    private static final int R_CROP_PICTURE = 3;

    /**
     * Hides the fragment behind getContext and startActivity, so results come back through the
     * fragment's onActivityResult.
     */
    private static abstract class ActivityHost {
        static ActivityHost fromFragment(final Fragment fragment) {
            return new ActivityHost() {
                @Override
                Context getContext() {
                    return fragment.getContext();
                }

                @Override
                void startActivity(Intent intent, int requestCode) {
                    fragment.startActivityForResult(intent, requestCode);
                }
            };
        }

        abstract Context getContext();

        abstract void startActivity(Intent intent, int requestCode);
    }
}
