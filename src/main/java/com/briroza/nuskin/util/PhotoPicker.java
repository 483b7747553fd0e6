/*
 * Drives the pick flow. showChooser offers camera (item 0) or album. The camera branch first makes
 * sure its permissions are granted, then creates a MediaStore entry for the camera to write into.
 * Results come back through the host's forwarded onActivityResult, which builds a URI list and
 * passes it to the subclass's onPicked. The subclass then calls savePicture for each URI it keeps.
 * mCameraUri is the state shared between takePhoto and the camera result, and it is cleared once
 * that result is handled.
 */
package com.briroza.nuskin.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.briroza.common.widget.dialog.BaseDialog;
import com.briroza.nuskin.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Camera / album picking shared by SelectPhotoUtils and MultipleSelectPhotoUtils. The host
 * activity forwards onActivityResult (request codes 1 camera, 2 album) and
 * onRequestPermissionsResult. Picked pictures are scaled down and saved as JPEG files with unique
 * names in the app's cache, since the uploads keep a picture under its file name.
 */
abstract class PhotoPicker {

    private static final String TAG = "PhotoPicker";

    static final int REQUEST_CAMERA = 1;
    static final int REQUEST_ALBUM = 2;
    /**
     * Only onRequestPermissionsResult checks this code; it ignores any other code the host
     * forwards.
     */
    private static final int REQUEST_PERMISSION = 3;
    /**
     * Bound for the longer side of a saved picture. It also drives the power-of-two sample size
     * chosen while decoding.
     */
    private static final int MAX_SIDE = 1280;

    protected Activity mActivity;
    /**
     * The MediaStore entry handed to the camera. It is held until the camera result, which either
     * passes it on or deletes it.
     */
    private Uri mCameraUri;

    PhotoPicker(Activity activity) {
        mActivity = activity;
    }

    /** The album intent; MultipleSelectPhotoUtils allows several pictures. */
    protected abstract Intent getAlbumIntent();

    protected abstract void onPicked(List<Uri> uris);

    protected void showChooser() {
        // The item order must match onClick: index 0 is the camera, and any other index opens the
        // album.
        String[] items = {mActivity.getString(R.string.select_photo_camera), mActivity.getString(R.string.select_photo_album)};
        new BaseDialog.Builder(mActivity, R.style.Dialog_Bottom_NewLine)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            takePhoto();
                        } else {
                            mActivity.startActivityForResult(getAlbumIntent(), REQUEST_ALBUM);
                        }
                    }
                }).isShowFromBottom(true).create().show();
    }

    private String[] getCameraPermissions() {
        // From Android 10, inserting into MediaStore needs no storage permission, so only CAMERA
        // is asked for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.CAMERA};
        }
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private void takePhoto() {
        List<String> missing = new ArrayList<String>();
        for (String permission : getCameraPermissions()) {
            if (ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // Only the missing permissions are requested. Once all are granted,
        // onRequestPermissionsResult calls takePhoto again, which repeats this check before
        // opening the camera.
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(mActivity, missing.toArray(new String[missing.size()]), REQUEST_PERMISSION);
            return;
        }
        // The camera writes into a new MediaStore entry, which needs no file provider.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Kept in the field so onActivityResult can pass on or delete the same entry.
        mCameraUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        mActivity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // A single denial shows the toast and stops. An empty grantResults passes the loop, so
        // takePhoto runs its check again.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mActivity, R.string.select_photo_no_permission, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        takePhoto();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CAMERA) {
            List<Uri> uris = new ArrayList<Uri>();
            // A successful shot goes to onPicked as a one-element list.
            if (resultCode == Activity.RESULT_OK && mCameraUri != null) {
                uris.add(mCameraUri);
                onPicked(uris);
            } else if (mCameraUri != null) {
                // A cancelled or failed shot removes the entry inserted before the camera started,
                // so it does not stay in the media store.
                mActivity.getContentResolver().delete(mCameraUri, null, null);
            }
            // Cleared in every case, so a later result cannot reuse an old entry.
            mCameraUri = null;
        } else if (requestCode == REQUEST_ALBUM && resultCode == Activity.RESULT_OK && data != null) {
            List<Uri> uris = new ArrayList<Uri>();
            // ClipData is checked first because multiple selections arrive there. A single pick
            // may come only through getData.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // Called even when the list is empty; each subclass decides what an empty pick means.
            onPicked(uris);
        }
    }

    /**
     * Decodes the picture, turns it upright, crops it to aspectX:aspectY around its centre when
     * crop is set, scales the longer side down to MAX_SIDE and writes a JPEG to the cache. Returns
     * the file path, or null when the picture cannot be read.
     */
    protected String savePicture(Uri uri, boolean crop, int aspectX, int aspectY) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without pixels, to choose the sample size.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            int sample = 1;
            // Example: a 4000x3000 picture gives 4000/2=2000 >= 1280, so sample becomes 2. Then
            // 4000/4=1000 < 1280 ends the loop. The decode is 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = decode(uri, options);
            // A stream that is not a decodable image gives null here.
            if (bitmap == null) {
                return null;
            }
            int x = 0, y = 0, w = bitmap.getWidth(), h = bitmap.getHeight();
            if (crop && aspectX > 0 && aspectY > 0) {
                // Example: 2000x1500 with aspect 1:1. 2000*1 > 1500*1, so w=1500 and
                // x=(2000-1500)/2=250. The crop uses the decoded, unrotated pixels and integer
                // division.
                if (w * aspectY > h * aspectX) {
                    w = h * aspectX / aspectY;
                    x = (bitmap.getWidth() - w) / 2;
                } else {
                    h = w * aspectY / aspectX;
                    y = (bitmap.getHeight() - h) / 2;
                }
            }
            Matrix matrix = new Matrix();
            // The scale is never above 1, so small pictures are not enlarged. For 1500x1500 the
            // scale is 1280/1500, about 0.853.
            float scale = Math.min(1f, (float) MAX_SIDE / Math.max(w, h));
            matrix.postScale(scale, scale);
            matrix.postRotate(getRotation(uri));
            // Crop, scale and rotation are all applied in this one call; filter=true smooths the
            // scaled pixels.
            Bitmap result = Bitmap.createBitmap(bitmap, x, y, w, h, matrix, true);

            // The external cache is preferred; the internal cache is used when external storage is
            // unavailable.
            File dir = mActivity.getExternalCacheDir() != null ? mActivity.getExternalCacheDir() : mActivity.getCacheDir();
            // A random UUID without dashes gives 32 hex characters plus ".jpg", so two saves never
            // share a file name.
            File file = new File(dir, UUID.randomUUID().toString().replace("-", "") + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            try {
                // Saved at JPEG quality 85. The finally block closes the stream even when compress
                // throws.
                result.compress(Bitmap.CompressFormat.JPEG, 85, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "savePicture " + uri, e);
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        // Each call opens a new stream because savePicture decodes twice and each pass consumes
        // its stream.
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private int getRotation(Uri uri) throws Exception {
        InputStream in = mActivity.getContentResolver().openInputStream(uri);
        try {
            // A missing tag counts as normal. Mirrored or transposed orientations fall to the
            // default and give 0 degrees.
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } finally {
            in.close();
        }
    }
}
