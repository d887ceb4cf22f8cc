/*
 * Holds a title and an integer id as a RecyclerEntity; key becomes id, and the empty constructor
 * leaves title null and id 0.
 */
package es.garnelor.mylibrary.entities;

import es.garnelor.mylibrary.adapters.RecyclerEntity;

public class TitleEntity implements RecyclerEntity {
    protected String title;
    protected int id;

    public TitleEntity(String title, int key) {
        this.title = title;
        this.id = key;
    }

    public TitleEntity() {
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
