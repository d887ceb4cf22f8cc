/*
 * Generic RecyclerView adapter that keeps a list of RecyclerEntity items. It creates view holders
 * by reflection from the class passed in and calls each holder's bindRecyclerView to draw an item.
 * Every inflated row has the adapter as its click listener, and the adapter forwards clicks to the
 * listener set with setOnClickListener. The add, insert, remove and clear methods change the list
 * and send the matching RecyclerView notification.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerViewAdapter <T extends RecyclerEntity> extends RecyclerView.Adapter<RecyclerViewCustom> implements View.OnClickListener {
    private List<T> data = new ArrayList<>();
    int rIdLayout;
    Context mCtx;
    private View.OnClickListener listener;
    private Class<T> inferedClass;
    /**
     * The holder class must be a RecyclerViewCustom subclass with a constructor taking a View;
     * rIdLayout is inflated for each holder.
     */
    private Class mClass;
    public RecyclerViewAdapter(Context ctx,int layout,Class cls) {
        rIdLayout = layout;
        mClass = cls;
        mCtx = ctx;
    }

    @Override
    public RecyclerViewCustom onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The row is inflated against the parent but not attached, so the parent's layout params
        // apply.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(rIdLayout, viewGroup, false);
        itemView.setOnClickListener(this);
        Class cArg[] = new Class[1];
        cArg[0] = View.class;
        RecyclerViewCustom recyclerView  = null;
        // If the constructor is missing or throws, the list fails with that cause.
        try {
            // El ViewHolder se crea por reflexion con el constructor (View)
            recyclerView = (RecyclerViewCustom) mClass.getDeclaredConstructor(cArg).newInstance(itemView);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return recyclerView;
    }
    @Override
    public void onBindViewHolder(RecyclerViewCustom viewHolder, int pos) {
        final T item = data.get(pos);
        viewHolder.bindRecyclerView(mCtx, item);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    public void add(T obj) {
        data.add(obj);
        // The new item's index is the old size, so adding to a list of 3 items notifies position
        // 3.
        notifyItemInserted(data.size() - 1);
    }
    public void insert(T obj,int pos) {
        data.add(pos,obj);
        notifyItemInserted(pos);
    }
    public void addAll(List<T> data) {
        // A whole-list change is reported because several rows may have been added.
        this.data.addAll(data);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        data.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }
    public T getItem(int position) {
        // Positions past the end return null; negative positions still throw.
        return position<data.size()?data.get(position):null;
    }

    /**
     * Los clicks de los items se delegan al listener indicado
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive before a listener is set are ignored.
        if (listener !=null)
            listener.onClick(view);
    }
}
