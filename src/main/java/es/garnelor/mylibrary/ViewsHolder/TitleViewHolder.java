/*
 * Binds a single text view to the title of a TitleEntity.
 */
package es.garnelor.mylibrary.ViewsHolder;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;
import es.garnelor.mylibrary.entities.TitleEntity;

public class TitleViewHolder extends RecyclerViewCustom {
    TextView ItemName;

    public TitleViewHolder(View itemView) {
        super(itemView);
        ItemName = (TextView) itemView.findViewById(R.id.textViewItem);
    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {
        if (entity instanceof TitleEntity) {
            ItemName.setText(((TitleEntity) entity).getTitle());
        } else {
            Log.e(AppMyLib.getAppName(), "el entity debe heredar de TitleEntity ");
        }

    }
}
