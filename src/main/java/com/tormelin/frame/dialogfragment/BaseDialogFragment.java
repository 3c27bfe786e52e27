/*
 * Each of the three switches acts at its own lifecycle step: no-title in onCreate, outside-touch
 * cancelling in onCreateDialog, and full screen in onStart. A setter must therefore run before the
 * step that reads it. A later change to the first two shows only on a rebuilt dialog, and full
 * screen is applied again on every start. Subclasses name the tag they are shown under.
 */
package com.tormelin.frame.dialogfragment;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * A dialog fragment that can drop its title, fill the screen and close on outside touches.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Read only in onCreateDialog, and false by default, so outside touches don't close the dialog
     * unless it is set first.
     */
    public boolean touchOutsideCancelable;

    private boolean mFullScreen;
    private boolean mNoTitle;

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    public void setNoTitle(boolean noTitle) {
        mNoTitle = noTitle;
    }

    public abstract String getDialogTag();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before onCreateDialog builds the dialog; passing getTheme keeps the
        // current theme and changes only the style.
        if (mNoTitle) {
            setStyle(STYLE_NO_TITLE, getTheme());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(touchOutsideCancelable);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment shows no dialog, and then nothing is resized.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (mFullScreen && window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // A transparent window background leaves only the content's own background visible
            // over the full window.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
