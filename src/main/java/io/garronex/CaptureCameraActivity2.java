/*
 * Runs in a single pass: onCreate() creates a timestamped file under the app's files directory,
 * hands its FileProvider URI to the camera app, and waits. onActivityResult() or a failed launch
 * calls returnResult(), which builds the result intent and finishes. photoPath is the only shared
 * state, and it is saved across recreation so the result still finds the file.
 */
package io.garronex;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Takes one photo with the device camera into the app's files and returns it the way the gallery
 * screens do: "status" "ok" with "filepath", "caption", "size" (KB) and "mime", or "status"
 * "cancel". The optional "title" extra is the screen title.
 */
public class CaptureCameraActivity2 extends AppCompatActivity {

    private static final int REQUEST_CAPTURE = 1;
    /**
     * Absolute path of the file the camera writes to. It is set before launch or restored from the
     * saved state, and read by returnResult().
     */
    private String photoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("title") != null) {
            setTitle(getIntent().getStringExtra("title"));
        }
        if (savedInstanceState != null) {
            // The camera app is already open; only the file it writes to is restored.
            photoPath = savedInstanceState.getString("photo_path");
            return;
        }
        File photoFile = new File(new File(getFilesDir(), "camera"), "IMG_" + System.currentTimeMillis() + ".jpg");
        // The "camera" folder may not exist yet.
        photoFile.getParentFile().mkdirs();
        photoPath = photoFile.getAbsolutePath();
        // The authority has to match a FileProvider declared by the app, and the file has to lie
        // inside one of its configured paths, or getUriForFile throws.
        Uri photoUri = FileProvider.getUriForFile(this, "io.garronex.fileprovider", photoFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Lets the camera app write the photo through the content URI.
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(cameraIntent, REQUEST_CAPTURE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No camera app found!!!", Toast.LENGTH_SHORT).show();
            // The empty file is deleted and a cancel result is returned.
            returnResult(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", photoPath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes are ignored.
        if (requestCode == REQUEST_CAPTURE) {
            returnResult(resultCode == RESULT_OK);
        }
    }

    private void returnResult(boolean captured) {
        File photoFile = new File(photoPath);
        Intent resultIntent = new Intent();
        // An OK result with a zero-length file is treated as a cancel, and the file is removed.
        if (captured && photoFile.length() > 0) {
            resultIntent.putExtra("status", "ok");
            resultIntent.putExtra("filepath", photoPath);
            resultIntent.putExtra("caption", "");
            // Whole kilobytes by integer division, e.g. 2,600,000 bytes gives "2539".
            resultIntent.putExtra("size", "" + photoFile.length() / 1024);
            resultIntent.putExtra("mime", "jpg");
            setResult(RESULT_OK, resultIntent);
        } else {
            // Callers read "status" from any result with data, so a cancel is reported too.
            photoFile.delete();
            resultIntent.putExtra("status", "cancel");
            setResult(RESULT_CANCELED, resultIntent);
        }
        finish();
    }
}
