// Stand-in for FlexibleAdapter 5.0's FlexibleViewHolder (see FlexibleAdapter in stubs/).
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/**
 * Routes taps and long presses on its view to the adapter's listeners; the adapter shows the
 * selection when it binds the view again.
 */
public class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        super(view);
        mAdapter = adapter;
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    public View getContentView() {
        return itemView;
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            // The listener's result is dropped here, so a tap shows only on the next bind. The
            // library's holder uses that result to redraw the item's activation at once.
            mAdapter.mItemClickListener.onItemClick(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || mAdapter.mItemLongClickListener == null) return false;
        mAdapter.mItemLongClickListener.onItemLongClick(position);
        return true;
    }
}
