// Stand-in for the cocos2d-x engine's UI-thread handler (the native engine, libgame, is not here): on
// HANDLER_SHOW_EDITBOX_DIALOG it shows the edit box as a plain dialog with a text field. The engine would take
// the entered text; there is no engine here, so it is only logged.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

public class Cocos2dxHandler extends Handler {

    public static final int HANDLER_SHOW_EDITBOX_DIALOG = 2;

    private static final String TAG = Cocos2dxHandler.class.getSimpleName();

    private final Activity mActivity;

    public Cocos2dxHandler(final Activity activity) {
        super(Looper.getMainLooper());
        mActivity = activity;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case HANDLER_SHOW_EDITBOX_DIALOG:
                showEditBoxDialog((EditBoxMessage) msg.obj);
                break;
        }
    }

    private void showEditBoxDialog(final EditBoxMessage editBoxMessage) {
        final EditText editText = new EditText(mActivity);
        if (editBoxMessage.multiline) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            editText.setSingleLine(true);
        }
        if (editBoxMessage.maxLength > 0) {
            editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editBoxMessage.maxLength) });
        }
        editText.setText(editBoxMessage.content);

        new AlertDialog.Builder(mActivity)
                .setTitle(editBoxMessage.title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        Log.d(TAG, "edit box text: " + editText.getText());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class EditBoxMessage {
        public String title;
        public String content;
        public int maxLength;
        public boolean multiline;

        /** The plain text field has no input mode, flags or return key to set, so those are not kept. */
        public EditBoxMessage(final String title, final String content, final int inputMode, final int inputFlag, final int returnType, final int maxLength, final boolean multiline) {
            this.title = title;
            this.content = content;
            this.maxLength = maxLength;
            this.multiline = multiline;
        }
    }
}
