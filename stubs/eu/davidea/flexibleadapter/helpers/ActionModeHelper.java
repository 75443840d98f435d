// Stand-in for FlexibleAdapter 5.0's ActionModeHelper (see FlexibleAdapter in stubs/).
package eu.davidea.flexibleadapter.helpers;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Runs the support action mode for multi-select: a long press starts it with the menu and puts
 * the adapter in the mode, taps toggle items, it finishes when nothing is selected, and its end
 * clears the selection. The app's callback is called from each step.
 */
public class ActionModeHelper implements ActionMode.Callback {

    private final FlexibleAdapter mAdapter;
    private final int mMenuRes;
    private final ActionMode.Callback mCallback;
    private int mDefaultMode = FlexibleAdapter.MODE_MULTI;
    private ActionMode mActionMode;

    public ActionModeHelper(FlexibleAdapter adapter, int menuRes, ActionMode.Callback callback) {
        mAdapter = adapter;
        mMenuRes = menuRes;
        mCallback = callback;
    }

    public ActionModeHelper withDefaultMode(int mode) {
        mDefaultMode = mode;
        return this;
    }

    public ActionMode getActionMode() {
        return mActionMode;
    }

    public ActionMode onLongClick(AppCompatActivity activity, int position) {
        if (mActionMode == null) {
            mActionMode = activity.startSupportActionMode(this);
        }
        toggleSelection(position);
        return mActionMode;
    }

    /** @return true when the tap toggled the item, that is while the action mode is on */
    public boolean onClick(int position) {
        if (mActionMode == null) return false;
        toggleSelection(position);
        return true;
    }

    private void toggleSelection(int position) {
        mAdapter.toggleSelection(position);
        if (mAdapter.getSelectedItemCount() == 0) {
            mActionMode.finish();
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(mMenuRes, menu);
        mAdapter.setMode(mDefaultMode);
        return mCallback.onCreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return mCallback.onPrepareActionMode(mode, menu);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return mCallback.onActionItemClicked(mode, item);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        mAdapter.setMode(FlexibleAdapter.MODE_IDLE);
        mAdapter.clearSelection();
        mActionMode = null;
        mCallback.onDestroyActionMode(mode);
    }
}
