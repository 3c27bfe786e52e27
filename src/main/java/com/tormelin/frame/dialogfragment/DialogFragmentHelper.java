/*
 * Shows a dialog fragment under a tag so that one dialog stands under it. The old dialog is
 * dismissed, the updater configures the new one, and then the new one is shown.
 */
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
     * Updates dialog and shows it under tag, in place of the dialog shown under tag before.
     */
    public static <T extends DialogFragment> void show(FragmentActivity activity, T dialog,
                                                       DialogFragmentUpdater<T> updater, String tag) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment shown = fragmentManager.findFragmentByTag(tag);
        // Only a dialog fragment found under the tag is dismissed; any other fragment there stays.
        if (shown instanceof DialogFragment) {
            ((DialogFragment) shown).dismissAllowingStateLoss();
        }
        // The updater runs before show, so whatever it sets is in place when the dialog's
        // lifecycle starts.
        updater.update(activity, dialog);
        dialog.show(fragmentManager, tag);
    }
}
