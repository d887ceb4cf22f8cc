/*
 * Static helpers for standard AlertDialogs. show uses an info icon and an accept button, quest
 * adds the app-name title and a cancel button, and questSimple has the title with accept only. The
 * resource-id overloads look up the string and delegate to the String versions.
 */
package es.garnelor.mylibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogStandard {


    public static void show(Context myContext,int idResTex)
    {
        show(myContext,idResTex,null);
    }

    public static void show(Context myContext,int idResTex,DialogInterface.OnClickListener acceptCalback)
    {
        show(myContext,myContext.getResources().getString(idResTex),acceptCalback);
    }


    public static void show(Context myContext,String Text, final DialogInterface.OnClickListener acept)
    {

        // Only this variant skips a null context. The quest methods and the resource overloads use
        // the context without a check.
        if (myContext != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setIcon(android.R.drawable.ic_dialog_info);

            builder.setMessage(Text);

            // With a null listener, the accept button only closes the dialog.
            builder.setPositiveButton(myContext.getResources().getString(R.string.accept), acept);

            builder.create();
            builder.show();

        }
    }


    public static void quest(Context myContext,int idResTex, DialogInterface.OnClickListener accept)
    {

        quest(myContext,myContext.getResources().getString(idResTex),accept);

    }

    public static void quest(Context myContext,String Text, DialogInterface.OnClickListener accept)
    {

            AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
            builder.setTitle(R.string.app_name);
            builder.setMessage(Text);

            builder.setPositiveButton(myContext.getResources().getString(R.string.accept), accept);
            // Cancel has no listener, so it only dismisses the dialog.
            builder.setNegativeButton(myContext.getResources().getString(R.string.cancel), null);

            builder.create();
            builder.show();


    }

    public static void questSimple(Context myContext,String Text, DialogInterface.OnClickListener acept)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
        builder.setTitle(R.string.app_name);
        builder.setMessage(Text);

        builder.setPositiveButton(myContext.getResources().getString(R.string.accept), acept);

        builder.create();
        builder.show();


    }

}
