/*
 * Base view holder for RecyclerViewAdapter. bindRecyclerView does nothing here, and subclasses
 * override it to draw an entity.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public  class RecyclerViewCustom extends RecyclerView.ViewHolder {
    protected View mView;
    public RecyclerViewCustom(View itemView) {
        super(itemView);
        mView = itemView;
    }
    public void bindRecyclerView(Context ctx, RecyclerEntity object){

    }
}
