/*
 * Lets the user take a photo with the camera, or choose one from the gallery or document picker,
 * then hands it with the caller's postUrl, uid, pin and kind extras to an HttpPostWorker. A
 * horizontal progress dialog tracks the upload. The worker is built with this activity as its
 * ProgressCallback, so progress, the final return value and network errors all arrive through the
 * callback methods at the end. Each path ends with setResult and finish: RESULT_OK with "gotoUrl",
 * PICKER_RESULT_ERROR with an "exception" message, or RESULT_CANCELED. The chosen file and the
 * request parameters live in static fields, written in onCreate and the click handlers and read
 * later in onActivityResult and the post methods.
 */
package com.belrabex.boopsie.unsw.CameraAPI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;

import com.belrabex.boopsie.unsw.R;
import com.belrabex.boopsie.unsw.view.HttpPostWorker;
import com.belrabex.boopsie.unsw.view.ProgressCallback;

import java.io.File;
import java.io.FileDescriptor;

public class PhotoPicker extends Activity implements ProgressCallback {
    /**
     * Value 1 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an error
     * apart from a normal result.
     */
    public static final int PICKER_RESULT_ERROR = 1;
    /**
     * These request codes tell onActivityResult which launch produced the result it receives.
     */
    static final int TAKE_PHOTO = 99;
    static final int FIND_PHOTO = 98;
    static final int FIND_PHOTO_KITKAT = 100;
    /**
     * These fields are static, so every instance of this activity shares them and each onCreate or
     * camera launch overwrites them.
     */
    private static Uri imageUri = null;
    private static File imageFile = null;
    private static String imagePhotoUrl = null;
    private static String mUID = null;
    private static String mPIN = null;
    private static String mKIND = null;
    private ProgressDialog mProgressDialog;
    public static final int DIALOG_PROGRESS_POST = 13;
    private HttpPostWorker mHttpPostWorker;
    /**
     * Stored only so the worker can read it back through getMaxVirtualProgress.
     */
    private long mProgressVirtual;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.C_CHOOSE_PHOTO);
        setContentView(R.layout.photo_picker);
        Bundle extras = getIntent().getExtras();
        // The caller must supply these four extras; they reach HttpPostWorker.go unchanged.
        imagePhotoUrl = extras.getString("postUrl");
        mUID = extras.getString("uid");
        mPIN = extras.getString("pin");
        mKIND = extras.getString("kind");
        // take photo
        findViewById(R.id.butt_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent imageCaptureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                    // The file is named after the current millisecond count, e.g. 12345.jpg, so
                    // repeated captures get distinct names.
                    imageFile = new File(Environment.getExternalStorageDirectory(),
                            String.format("%d.jpg", System.currentTimeMillis()));
                    imageUri = Uri.fromFile(imageFile);
                    // With EXTRA_OUTPUT the camera writes to imageFile, and the TAKE_PHOTO branch
                    // reads that file instead of the result intent's data.
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    imageCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    startActivityForResult(imageCaptureIntent, TAKE_PHOTO);
                } catch (Exception e) {
                    // Any failure to start capture, such as no activity handling the intent, ends
                    // the picker with the C_NO_CAMERA message.
                    setResult(PICKER_RESULT_ERROR, new Intent().putExtra("exception", getApplicationContext().getString(R.string.C_NO_CAMERA)));
                    finish();
                }
            }
        });
        // select picture
        findViewById(R.id.butt_photo_lib).setOnClickListener(new
                                                             View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     // Before KitKat, the returned content URI is
                                                                     // resolved to a file path through its DATA column.
                                                                     // On KitKat and later, ACTION_OPEN_DOCUMENT is used
                                                                     // and the document is read through a file descriptor
                                                                     // instead.
                                                                     if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
                                                                         Intent photoLibraryIntent = new Intent(Intent.ACTION_GET_CONTENT);
                                                                         photoLibraryIntent.setType("image/*");
                                                                         startActivityForResult(photoLibraryIntent, FIND_PHOTO);
                                                                     } else {
                                                                         Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                                                         intent.addCategory(Intent.CATEGORY_OPENABLE);
                                                                         intent.setType("image/*");
                                                                         startActivityForResult(intent, FIND_PHOTO_KITKAT);
                                                                     }
                                                                 }
                                                             }
        );
        // canceled
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

// Dialog -----------------------------
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Only DIALOG_PROGRESS_POST builds a dialog; any other id returns null.
        switch(id) {
            case DIALOG_PROGRESS_POST:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIcon(R.drawable.alert_dialog_icon);
                mProgressDialog.setTitle(R.string.post_title);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMax(100);
                // Cancel stops the worker, drops the reference, closes the dialog and reports
                // RESULT_CANCELED.
                mProgressDialog.setButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked Cancel! */
                        mHttpPostWorker.cancel();
                        mHttpPostWorker = null;
                        mProgressDialog.dismiss();
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                dialog = mProgressDialog;
                break;
        }
        return dialog;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Back is consumed on key-down so the default handling does not finish the activity; the
        // key-up handler below reports the cancel. Other keys return false here rather than
        // calling super.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // eat de key
            result = true;
        }
        return result;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean result = false;
        // Releasing Back finishes with RESULT_CANCELED. Every other key goes to the default
        // handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            finish();
            result = true;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Returns the "_data" column of the first row the query matches. Returns null if the query
     * yields no cursor or no rows. The cursor is closed in finally on every path, including when
     * getColumnIndexOrThrow throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FIND_PHOTO) {
            if (resultCode==RESULT_OK) {
                try {
                    Uri thePhoto = data.getData();
                    // All columns are queried, and only the DATA column of the first row is read
                    // into imageFile. The cursor is closed before the upload starts.
                    Cursor cursor = getContentResolver().query(thePhoto, null, null, null, null);
                    try {
                        cursor.moveToFirst();
                        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        imageFile = new File(cursor.getString(idx));
                    } finally {
                        cursor.close();
                    }
                    postPhoto();
                } catch (Exception e) {
                    // Any exception from the lookup or from starting the post is returned with its
                    // toString text.
                    setResult(PICKER_RESULT_ERROR, new Intent().putExtra("exception", e.toString()));
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == FIND_PHOTO_KITKAT) {
            if (resultCode==RESULT_OK) {
                try {
                    Uri thePhoto = data.getData();
                    // Only the read and write grant bits of the returned intent are kept, and
                    // those are taken as a persistable permission on the URI.
                    int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getContentResolver().takePersistableUriPermission(thePhoto, takeFlags);
                    // The document is opened read-only and its raw FileDescriptor goes to the
                    // worker in place of a File.
                    ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(thePhoto, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    postPhotoDescriptor(fileDescriptor);
                } catch (Exception e) {
                    setResult(PICKER_RESULT_ERROR, new Intent().putExtra("exception", e.toString()));
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        } else if (requestCode == TAKE_PHOTO) {
            if (resultCode==RESULT_OK) {
                try {
                    // The captured file is added to the media store, but the upload still reads
                    // imageFile directly.
                    MediaStore.Images.Media.insertImage(getContentResolver(), imageFile.getAbsolutePath(), null, null);
                    postPhoto();
                } catch (Exception e) {
                    setResult(PICKER_RESULT_ERROR, new Intent().putExtra("exception", e.toString()));
                    finish();
                }
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
// ---------------------

    private void postPhotoDescriptor(FileDescriptor fileDescriptor) {
        // Order matters here. The first showDialog creates mProgressDialog through onCreateDialog,
        // so setProgress must come after it. The worker is started before go hands it the job.
        mHttpPostWorker = new HttpPostWorker(this);
        mHttpPostWorker.start();
        showDialog(DIALOG_PROGRESS_POST);
        mProgressDialog.setProgress(0);
        mHttpPostWorker.go(imagePhotoUrl, fileDescriptor, mUID, mPIN, mKIND);
    }

    /**
     * Same sequence as postPhotoDescriptor, but it posts imageFile, which comes from the camera or
     * the DATA column.
     */
    private void postPhoto() {
        mHttpPostWorker = new HttpPostWorker(this);
        mHttpPostWorker.start();
        showDialog(DIALOG_PROGRESS_POST);
        mProgressDialog.setProgress(0);
        mHttpPostWorker.go(imagePhotoUrl, imageFile, mUID, mPIN, mKIND);
    }

    @Override
    public  void setProgressState(int istate) {
        // Zero and negative states are ignored. The dialog's max is 100, so a state of 40 shows
        // 40%.
        if (istate > 0)
            mProgressDialog.setProgress(istate);
    }

    @Override
    public void setMaxVirtualProgress(long lval) {
        mProgressVirtual = lval;
    }

    @Override
    public long getMaxVirtualProgress() {
        return mProgressVirtual;
    }

    @Override
    public void setReturnValue(String s) {
        // Success closes the dialog and returns the worker's string to the caller as "gotoUrl".
        mProgressDialog.dismiss();
        setResult(Activity.RESULT_OK,new Intent().putExtra("gotoUrl",s));
        finish();
    }

    @Override
    public void networkException(Exception ioe) {
        mProgressDialog.dismiss();
        // Unlike errors in onActivityResult, a network error returns a fixed localized message
        // rather than the exception text.
        setResult(PICKER_RESULT_ERROR, new Intent().putExtra("exception", getString(R.string.C_ERROR_POST_NETWORK_ERROR)));
        finish();
    }
}
