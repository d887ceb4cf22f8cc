/*
 * Contract every row entity meets: a title and an int id.
 */
package es.garnelor.mylibrary.adapters;

public interface RecyclerEntity {
    String getTitle();
    int getId() ;
}
