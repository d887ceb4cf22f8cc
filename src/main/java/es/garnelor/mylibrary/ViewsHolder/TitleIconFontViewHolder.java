/*
 * Shows one text line built by getIconTitle: the entity's title parsed as HTML, with the text of a
 * string resource placed before it when the entity has a resource id.
 */
package es.garnelor.mylibrary.ViewsHolder;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewCustom;
import es.garnelor.mylibrary.entities.TitleIconEntity;

public class TitleIconFontViewHolder extends RecyclerViewCustom {
    TextView ItemName;

    public TitleIconFontViewHolder(View itemView) {
        super(itemView);
        ItemName = (TextView) itemView.findViewById(R.id.textViewItem);
    }

    @Override
    public void bindRecyclerView(Context ctx, RecyclerEntity entity) {
        // Other entity types leave the text view as it was.
        if (entity instanceof TitleIconEntity) {
            ItemName.setText(getIconTitle((TitleIconEntity)entity,ctx));
        }
    }
    /**
     * Antepone al titulo el texto del recurso de icono, si lo hay
     */
    public Spanned getIconTitle( TitleIconEntity entity,Context context){
        // Because the title is parsed as HTML, markup in it is rendered rather than shown as text.
        Spanned sptitle = Html.fromHtml(entity.getTitle());
        // The resource text and the title are joined with a space before parsing, so resource text
        // "A" and title "Home" give "A Home". An id of 0 or less keeps only the title.
        if (entity.getIconRId()>0)
            sptitle = Html.fromHtml(context.getString(entity.getIconRId()) + " " + entity.getTitle());
        return sptitle;
    }
}
