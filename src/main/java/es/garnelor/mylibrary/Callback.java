/*
 * One-method callback: GDialog passes a Boolean, GDialogOptions a list position.
 */
package es.garnelor.mylibrary;

public interface Callback
{
    void execute(Object sender);
}
