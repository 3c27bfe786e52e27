/*
 * Content comes from a DialogViewStubHolder: onCreateView makes an empty container, and
 * showViewHolder puts the holder's content view into it. A holder set before the view exists waits
 * for onViewCreated, and one set later swaps in at once. The holder's closeListener points back
 * here, so its close runs onClose and dismisses the dialog.
 */
package com.tormelin.frame.dialogfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tormelin.frame.inflate.DialogViewStubHolder;

/**
 * Shows a view holder's content view. Once shown, the holder is exposed and onViewReady runs;
 * a holder with nothing to show dismisses the dialog. The holder's close button calls onClose.
 */
public abstract class BaseDialogFragmentWithViewHolder<D, VH extends DialogViewStubHolder<D>> extends BaseDialogFragment
        implements DialogViewStubHolder.CloseListener {

    private VH mViewHolder;
    private FrameLayout mContainer;

    public void setViewHolder(VH viewHolder) {
        mViewHolder = viewHolder;
        // A holder set here closes this dialog, and one set earlier keeps pointing here too.
        viewHolder.closeListener = this;
        // Set on a dialog already shown: the new holder replaces the old one.
        if (mContainer != null) {
            showViewHolder();
        }
    }

    public VH getViewHolder() {
        return mViewHolder;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new container is made each time the view is created, so a recreated view shows the
        // holder again through onViewCreated.
        mContainer = new FrameLayout(requireContext());
        return mContainer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showViewHolder();
    }

    private void showViewHolder() {
        // Clearing first drops the previous holder's view. Adding a view that still has a parent
        // throws, so re-adding the same holder's view needs this as well.
        mContainer.removeAllViews();
        if (mViewHolder == null || !mViewHolder.isShown()) {
            // There is nothing to show when the holder is missing, or when its last bind hid its
            // view or never inflated it. Dismissing with state loss allowed also works after the
            // state is saved.
            dismissAllowingStateLoss();
            return;
        }
        mContainer.addView(mViewHolder.getContentView());
        // Expose runs only once the view is in the container, and onViewReady after that.
        mViewHolder.doExpose();
        onViewReady();
    }

    protected void onViewReady() {
    }

    @Override
    public void onClose() {
        dismissAllowingStateLoss();
    }
}
