package com.tormelin.frame.dialogfragment;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class DialogFragmentHelper {

    public interface DialogFragmentUpdater<T extends DialogFragment> {
        void update(FragmentActivity activity, T dialogFragment);
    }

    /**
     * Updates the dialog of the same class already shown under tag; else updates dialog and shows it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends DialogFragment> void show(FragmentActivity activity, T dialog,
                                                       DialogFragmentUpdater<T> updater, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        if (shown != null && shown.getClass() == dialog.getClass()) {
            updater.update(activity, (T) shown);
            return;
        }
        updater.update(activity, dialog);
        dialog.show(fragmentManager, tag);
    }
}
