package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter of a list of items. Subclasses inflate and fill the rows in getView. add and clear
 * do not notify, so they can run while filtering; the caller notifies when done.
 */
public abstract class GAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater inflater;
    protected List<T> data = new ArrayList<>();
    /**
     * Rows selected in the multiple choice mode, by position.
     */
    private SparseBooleanArray mSelectedItemsIds = new SparseBooleanArray();

    public GAdapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public T getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void add(T obj) {
        data.add(obj);
    }

    public void clear() {
        data.clear();
    }

    /**
     * Quita la fila y refresca la lista
     */
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    //---------------Selección multiple--------------------------
    public void toggleSelection(int position) {
        mSelectedItemsIds.put(position, !mSelectedItemsIds.get(position));
        notifyDataSetChanged();
    }

    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }
}
