/*
 * Binds title-and-icon rows, and turns a row with no title or no icon into a thin gray divider
 * line. Each binding first removes the divider added by the previous binding, because holders are
 * reused for other entities. The divider view is kept in a field so it can be found and removed.
 */
package es.garnelor.mylibrary.ViewsHolder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;
import es.garnelor.mylibrary.entities.TitleIconEntity;

public class TitleIconViewHolder extends RecyclerViewCustom {
    TextView ItemName;
    ImageView img_icon;
    View mItemView;
    /** The divider this row shows, dropped when the row is bound again. */
    View divider;
    public TitleIconViewHolder(View itemView) {
        super(itemView);
        ItemName = (TextView) itemView.findViewById(R.id.textViewItem);
        img_icon = (ImageView) itemView.findViewById(R.id.imgIcon);
        mItemView = itemView;
    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {
        // The cast requires a TitleIconEntity; any other RecyclerEntity throws ClassCastException.
        TitleIconEntity e = (TitleIconEntity)entity;
        // Without this removal, a reused holder would collect one extra line each time it is bound
        // as a divider.
        if (divider != null) ((ViewGroup)mItemView).removeView(divider);
        if (e.getTitle().isEmpty() || e.getIconRId() <= 0) {
            // Sin titulo o sin icono: se muestra como separador
            img_icon.setVisibility(View.GONE);
            ItemName.setVisibility(View.GONE);
            View v = new View(ctx);
            // The line is full width and 2 pixels high. It is added inside the item view, which
            // must be a ViewGroup.
            v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,2));
            v.setBackgroundColor(ContextCompat.getColor(ctx, R.color.gray));
            mItemView.setMinimumHeight(10);
            ((ViewGroup)mItemView).addView(v);
            divider = v;
        } else {
            // Visibility is restored here because a reused holder may have hidden both views while
            // it was a divider.
            img_icon.setVisibility(View.VISIBLE);
            ItemName.setVisibility(View.VISIBLE);
            ItemName.setText(e.getTitle());
            img_icon.setImageResource(e.getIconRId());
        }
    }
}
