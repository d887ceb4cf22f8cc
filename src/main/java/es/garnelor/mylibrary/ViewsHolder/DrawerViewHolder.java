/*
 * Binds drawer rows. The title and icon come from the inherited binding, and a count badge is then
 * shown for positive counts and hidden otherwise.
 */
package es.garnelor.mylibrary.ViewsHolder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.entities.DrawerEntity;

public class DrawerViewHolder extends TitleIconViewHolder {
    TextView ItemCant;

    public DrawerViewHolder(View itemView) {
        super(itemView);
        ItemCant =(TextView) itemView.findViewById(R.id.textViewCant);
    }
    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {
        // This runs first so the title, icon and divider are set. The entity must be a
        // TitleIconEntity, because the superclass casts it.
        super.bindRecyclerView(ctx,entity);
        if ( entity instanceof DrawerEntity) {
            int cant = ((DrawerEntity)entity).getCant();
            // A count of 0 or less hides the badge's parent container. For example, 3 shows "3",
            // while 0 removes the badge from the layout.
            if (cant>0) {
                ItemCant.setText(String.valueOf(cant));
                ((View)ItemCant.getParent()).setVisibility(View.VISIBLE);
            } else
                ((View)ItemCant.getParent()).setVisibility(View.GONE);


        }
    }
}
