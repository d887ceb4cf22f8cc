/*
 * Extends TitleEntity with an icon resource id, passing title and key up unchanged.
 */
package es.garnelor.mylibrary.entities;

public class TitleIconEntity extends TitleEntity {
    int iconRId;

    public TitleIconEntity(String title, int iconRId, int key) {
        super(title, key);
        this.iconRId = iconRId;
    }

    public int getIconRId() {
        return iconRId;
    }
}
