/*
 * Starts the system image chooser once, on first creation, and sends back whatever the user picks
 * as a list of uri strings. onCreate launches the request only when there is no saved state, so a
 * recreated activity waits for the pending result instead of opening a second chooser.
 * onActivityResult then collects the uris, sets the result and finishes.
 */
package com.mx.garralia.note.image;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Picks images for a note with the system's picker (several at once) and returns their uris as
 * strings in the extra "picker_result".
 */
public class ImagePickerActivity extends Activity {
    public static final String EXTRA_RESULT = "picker_result";
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK) {
            return;
        }
        ArrayList<String> result = new ArrayList<String>();
        // Several picks arrive as ClipData; a single pick may only set getData, so that is the
        // fallback when there is no clip.
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) {
                        result.add(uri.toString());
                    }
                }
            } else if (data.getData() != null) {
                result.add(data.getData().toString());
            }
        }
        // An empty list, from a cancel or from a result with no uris, is reported as
        // RESULT_CANCELED with no extra, so callers read EXTRA_RESULT only on RESULT_OK.
        if (result.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, result));
        }
        finish();
    }
}
