/*
 * Shows a dialog listing the boot modes and returns the tapped position to the caller as the
 * "bootMode" extra with RESULT_OK, then finishes. The dialog is built once in onCreate, shown on
 * every resume and dismissed on every pause.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class BootModeSelector extends Activity {
    private final static String TAG = "Dot";

    Dialog mChooser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prepare alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The array is looked up by name at run time, so the list shows whatever the package's
        // "bootModes" array resource holds.
        int listId = getResources().getIdentifier("bootModes", "array", getPackageName());
        // setCancelable(false) blocks the back key, so choosing an item is the dialog's own way
        // out.
        mChooser = builder.setTitle("Boot Mode").setCancelable(false).setItems(listId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent result = new Intent();
                result.putExtra("bootMode", which);
                setResult(RESULT_OK, result);
                finish();
            }
        })
        .create();
    }

    @Override
    protected void onResume() {
        DotCrittercism.Log.i(TAG, "BootModeSelector.onResume called");
        super.onResume();
        mChooser.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing on pause and showing again on resume keeps the dialog's window from being
        // left open while the activity is in the background.
        mChooser.dismiss();
    }
}
