/*
 * Plain question dialog using the custom alert layout; the short constructor takes the app name as
 * title.
 */
package es.garnelor.mylibrary;

public class GDialogQuest extends GDialog {
    public GDialogQuest(String mensaje, Callback postAcept) {
        this(mensaje, AppMyLib.getMyString(R.string.app_name), postAcept);
    }

    public GDialogQuest(String mensaje, String titulo, Callback postAcept) {
        super(mensaje, titulo, R.layout.alert_dialog_custom, postAcept);
    }
}
