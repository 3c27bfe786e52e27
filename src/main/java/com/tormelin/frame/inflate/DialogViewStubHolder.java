/*
 * bind asks shouldShowView whether to show the data. The layout is inflated and initView called
 * only the first time; attachDataToView runs on every shown bind. isShown reflects the last bind
 * and is what the dialog fragment checks before adding the view. The fragment calls doExpose once
 * the view is added.
 */
package com.tormelin.frame.inflate;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;

import com.tormelin.setting.SettingManager;

/**
 * Holds a dialog's content view, inflated from layoutRes on the first bind whose data
 * shouldShowView accepts. Subclasses find their views in initView and fill them in attachDataToView.
 */
public abstract class DialogViewStubHolder<T> {

    public interface CloseListener {
        void onClose();
    }

    protected T mData;
    public CloseListener closeListener;

    private final Activity mActivity;
    private final int mLayoutRes;
    private View mContentView;

    public DialogViewStubHolder(Activity activity, @LayoutRes int layoutRes) {
        mActivity = activity;
        mLayoutRes = layoutRes;
    }

    public void bind(T data) {
        // Kept even when the view is not shown, so getData returns the last data bound.
        mData = data;
        if (!shouldShowView(data)) {
            if (mContentView != null) {
                // A rejected bind hides the view but keeps it, so a later accepted bind shows it
                // again without inflating.
                mContentView.setVisibility(View.GONE);
            }
            return;
        }
        if (mContentView == null) {
            // The throwaway FrameLayout lets the root's layout attributes become FrameLayout
            // params while the view stays unattached, ready to go into a container.
            mContentView = LayoutInflater.from(mActivity).inflate(mLayoutRes, new FrameLayout(mActivity), false);
            initView(mContentView);
        }
        // Needed because an earlier rejected bind may have set the view GONE.
        mContentView.setVisibility(View.VISIBLE);
        attachDataToView(mContentView, data);
    }

    public T getData() {
        return mData;
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * True when the last bind showed the view.
     */
    public boolean isShown() {
        // After an accepted bind and then a rejected one, the view exists but is GONE, so this is
        // false; it says nothing about being on screen.
        return mContentView != null && mContentView.getVisibility() == View.VISIBLE;
    }

    public boolean isDayMode() {
        return !SettingManager.getInstance().isNightMode();
    }

    protected abstract void initView(View view);

    protected abstract void attachDataToView(View view, T data);

    protected abstract boolean shouldShowView(T data);

    /**
     * Called once the view is on screen.
     */
    public abstract void doExpose();
}
