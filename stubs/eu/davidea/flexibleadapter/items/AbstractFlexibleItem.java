// Stand-in for FlexibleAdapter 5.0's AbstractFlexibleItem (see FlexibleAdapter in stubs/).
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/**
 * An adapter item that names its layout and makes and binds its own view holder.
 */
public abstract class AbstractFlexibleItem<VH extends RecyclerView.ViewHolder> {

    public abstract int getLayoutRes();

    public abstract VH createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent);

    public abstract void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);
}
