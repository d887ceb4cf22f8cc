/*
 * Pairs a title with a string key, with id fixed at 0; getTitle reads the inherited title, not
 * this class's own title field.
 */
package es.garnelor.mylibrary.entities;

public class TitleKeyEntity extends TitleEntity {
    String title;
    String key;

    public TitleKeyEntity(String title, String key) {
        super(title, 0);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
