/*
 * Base tab fragment that calls onUserVisible when it is both resumed and marked visible, and reads
 * an action id and title from its arguments.
 */
package es.garnelor.mylibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class ItemTabFragment extends Fragment {

    protected abstract void onUserVisible();

    /**
     * Either the resume or the visibility hint can come last, so each callback checks the other;
     * onUserVisible can run again on every later resume or hint.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            onUserVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            onUserVisible();
        }
    }
    protected int getActionId(){
        Bundle ext = getArguments();
        return  ext!=null?ext.getInt("actionId",0):0;
    }
    protected String getTitle(){
        Bundle ext = getArguments();
        return ext!=null?ext.getString("title"):"";
    }
}
