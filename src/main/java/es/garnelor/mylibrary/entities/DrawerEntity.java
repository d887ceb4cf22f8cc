/*
 * Adds an int cant to the title, icon and id kept by TitleIconEntity.
 */
package es.garnelor.mylibrary.entities;

public class DrawerEntity extends TitleIconEntity {
	int cant;

	public DrawerEntity(String title, int iconId, int key, int cant) {
		super(title, iconId, key);
		this.cant = cant;
	}

	public int getCant() {
		return cant;
	}
}
