/*
 * Backs the services RecyclerView with a mixed list of folder headers and columns. Each entry must
 * be an ItemModel. Its getType value selects a ViewRenderer, registered beforehand by
 * registerRenderer, which both creates and binds the holder for that type. The lookup methods scan
 * the list linearly so the activity can find a tile, a folder header or the column that holds a
 * service.
 */
package com.zenrivo.easysquare.usecases.service;

import android.text.TextUtils;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrivo.easysquare.data.service.ServiceFolder;
import com.zenrivo.easysquare.data.service.ServiceItem;
import com.zenrivo.easysquare.usecases.service.column.ColumnModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The services grid: folder headers and columns of service tiles, each drawn by the renderer
 * registered for its type.
 */
public class StaggeredServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keyed by renderer type; registering a second renderer with the same type replaces the first.
     */
    private final SparseArray<ViewRenderer> renderers = new SparseArray<>();
    /**
     * Typed as Object, but getItemViewType and onBindViewHolder cast every element to ItemModel,
     * so any other element throws ClassCastException.
     */
    private List<Object> items = new ArrayList<>();

    public void registerRenderer(ViewRenderer renderer) {
        renderers.put(renderer.getType(), renderer);
    }

    public List<Object> getItems() {
        return items;
    }

    public void setItems(List<Object> items) {
        // The list is held, not copied, and the whole grid is redrawn; later edits through
        // getItems need their own notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ItemModel) items.get(position)).getType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // A type with no registered renderer makes get return null, which fails here with a
        // NullPointerException.
        return renderers.get(viewType).createViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemModel model = (ItemModel) items.get(position);
        renderers.get(model.getType()).bindView(model, holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The first tile whose xuclass matches, or null.
     */
    public ServiceItem getServiceItem(String xuClass) {
        // Only ColumnModel entries hold tiles; folder headers are skipped. Columns are searched in
        // list order, then top to bottom within each column.
        for (Object item : items) {
            if (item instanceof ColumnModel) {
                for (ServiceItem serviceItem : ((ColumnModel) item).getItems()) {
                    if (TextUtils.equals(serviceItem.getXuClass(), xuClass)) {
                        return serviceItem;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Position of the folder header of the given service group, -1 (no position) if none.
     */
    public int getServiceGroupIndex(String serviceGroup) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so passing null matches a folder whose
            // group is null.
            if (items.get(i) instanceof ServiceFolder && TextUtils.equals(((ServiceFolder) items.get(i)).getServiceGroup(), serviceGroup)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Position of the column that holds the service, or null.
     */
    public Integer getPositionForNestedService(String serviceId) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the adapter position of the column, not the tile's index inside it;
            // ColumnModel.getIndexInColumn gives that index.
            if (items.get(i) instanceof ColumnModel && ((ColumnModel) items.get(i)).getIndexInColumn(serviceId) >= 0) {
                return i;
            }
        }
        return null;
    }
}
