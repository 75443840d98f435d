// Stand-in for FlexibleAdapter 5.0 (eu.davidea): the only version served is built on AndroidX and
// this app is on android.support, so this holds just the members the app calls.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * A RecyclerView adapter over items that make and bind their own view holders, with a
 * selection of positions for the multi-select mode.
 */
public class FlexibleAdapter<T extends AbstractFlexibleItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int MODE_IDLE = 0;
    public static final int MODE_MULTI = 2;

    public interface OnItemClickListener {
        /** @return true when the tap changed the item's selection */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    private List<T> mItems;
    private final Set<Integer> mSelectedPositions = new TreeSet<>();
    private int mMode = MODE_IDLE;
    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    public FlexibleAdapter(List<T> items) {
        mItems = new ArrayList<>(items);
    }

    /** Takes an OnItemClickListener or an OnItemLongClickListener. */
    public void initializeListeners(Object listener) {
        if (listener instanceof OnItemClickListener) mItemClickListener = (OnItemClickListener) listener;
        if (listener instanceof OnItemLongClickListener) mItemLongClickListener = (OnItemLongClickListener) listener;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    /** Keeps the selection, so an action mode survives the gallery's reload on resume. */
    public void updateDataSet(List<T> items) {
        mItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (T item : mItems) {
            if (item.getLayoutRes() == viewType) {
                return item.createViewHolder(this, LayoutInflater.from(parent.getContext()), parent);
            }
        }
        throw new IllegalStateException("No item has the layout " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Setting activated follows the library. The alpha dimming below is this stub's own, and
        // the library's adapter leaves alpha alone.
        holder.itemView.setActivated(isSelected(position));
        // A selected cell is dimmed, so the selection shows whatever the cell draws.
        holder.itemView.setAlpha(isSelected(position) ? 0.5f : 1f);
        getItem(position).bindViewHolder(this, holder, position, Collections.emptyList());
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public boolean isSelected(int position) {
        return mSelectedPositions.contains(position);
    }

    public void toggleSelection(int position) {
        if (!mSelectedPositions.remove(position)) mSelectedPositions.add(position);
        notifyItemChanged(position);
    }

    public void clearSelection() {
        List<Integer> positions = getSelectedPositions();
        mSelectedPositions.clear();
        for (int position : positions) notifyItemChanged(position);
    }

    /** The selected positions in ascending order. */
    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(mSelectedPositions);
    }

    public int getSelectedItemCount() {
        return mSelectedPositions.size();
    }

    /** Removes the selected items, the last first so the earlier positions stay valid. */
    public void removeAllSelectedItems() {
        List<Integer> positions = getSelectedPositions();
        mSelectedPositions.clear();
        for (int i = positions.size() - 1; i >= 0; i--) {
            mItems.remove((int) positions.get(i));
            notifyItemRemoved(positions.get(i));
        }
    }
}
