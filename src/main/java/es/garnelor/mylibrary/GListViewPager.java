/*
 * Fills a ListView from a JSON request, passing each element of the response's "data" array
 * straight to a GAdapter. load clears the list, resets to page zero and by default shows a loading
 * title. After activePager, scrolling until the last row is fully on screen calls pagination,
 * which appends the next page from the base URL plus "/page/perPage". The loading flag is set
 * before each request and cleared in OnPostLoad, which keeps the scroll listener from sending
 * overlapping requests. Row taps and long presses go to overridable hooks, and
 * initListMultipleSelect adds a contextual bar for selecting and deleting rows.
 */
package es.garnelor.mylibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import es.garnelor.mylibrary.adapters.GAdapter;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GListViewPager {
    boolean pagerActive = false;
    int perPage = 10;
    int currentPage = 0;
    GAdapter adapter;
    /**
     * Supplies strings and the context for dialogs and the empty view.
     */
    Activity mAct;
    ListView listView;
    private TextView emptyText;
    String title;
    Request myRequest;
    int pagesTotal;
    private String urlOriginal;
    boolean loading = false;

    public GListViewPager(ListView lstView, GAdapter adapter, Activity activity) {
        this.mAct = activity;
        this.listView = lstView;
        this.adapter = adapter;
        this.listView.setAdapter(adapter);
        setClickListView();
        if (activity instanceof BaseActivity)
            ((BaseActivity) activity).scrollInsideSwipe(lstView);
    }

    /**
     * Example: base URL items, currentPage 2 and perPage 10 give items/3/10. Unlike the
     * RecyclerView pager, this does not touch the loading flag.
     */
    public void setUrlPager() {
        String url = urlOriginal;
        if (pagerActive) {
            url += "/" + (getPageCurrent() + 1) + "/" + perPage;
        }
        this.myRequest.setUrl(url);
    }

    /**
     * Keeps the default page size of 10 and installs the scroll listener, replacing any earlier
     * one.
     */
    public void activePager() {
        pagerActive = true;
        initPager();
    }

    public int getPageCurrent() {
        return currentPage;
    }

    public void nextPage() {
        currentPage++;
    }

    public int getPageTotal() {
        return pagesTotal;
    }

    public void load(String request) {
        load(new Get(request));
    }

    /**
     * @param request
     * @param Title   If send null dont show dialogo whiteOne texts
     */
    public void load(String request, String Title) {
        load(new Get(request), Title);
    }

    public void load(Request request) {
        // Uses the loadInfo string as the title.
        load(request, mAct.getString(R.string.loadInfo));
    }

    /**
     * @param request
     * @param Title   If send null dont show dialogo whiteOne texts
     */
    public void load(Request request, String Title) {
        // The list is emptied at call time, before the request is sent, and the URL is rebuilt for
        // the first page.
        this.myRequest = request;
        this.title = Title;
        this.urlOriginal = request.getParamUrl();
        this.adapter.clear();
        this.currentPage = 0;
        this.setUrlPager();
        this.loading = true;

        // A restore from saved state drops the title.
        if (mAct instanceof BaseActivity) {
            Bundle savedInstance = ((BaseActivity) mAct).getSavedInstanceState();
            if (savedInstance != null)
                title = null;
        }

        new GAsyncTask(title) {
            @Override
            protected boolean onSuccess(JSONObject response) throws Exception {
                // Page zero has been loaded, so nextPage moves to page 1 for the first pagination
                // call.
                OnPostLoad(response);
                nextPage();
                return true;
            }
        }.executeQueue(this.myRequest);
    }

    private void initPager() {

        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem,
                                         int visibleItemCount, int totalItemCount) {

                        // Example: first visible 5, 5 rows on screen and 10 in total, with the
                        // bottom of on-screen child 4 within the list height. The last row is then
                        // fully shown, so the next page is requested.
                        if (pagerActive && !loading) {
                            if (((firstVisibleItem + visibleItemCount) == totalItemCount)
                                    && (listView.getChildAt(visibleItemCount - 1) != null)
                                    && (listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight())) {
                                pagination();
                            }
                        }
                    }
                });
    }

    /**
     * Unlike the scroll listener, this does not check pagerActive, so a direct call always sends a
     * request.
     */
    public void pagination() {
        loading = true;
        setUrlPager();
        new GAsyncTask() {

            @Override
            protected boolean onSuccess(JSONObject response) throws Exception {
                // Rows are appended first; an empty page then ends paging, and any other page
                // advances currentPage.
                OnPostLoad(response);
                try {
                    if (response != null && response.has("data")
                            && response.getJSONArray("data").length() == 0)
                        pagerActive = false;
                    else
                        nextPage();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }.execute(myRequest);
    }

    private void setClickListView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int posicion, long id) {
                OnClickPos(posicion);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int posicion,
                                           long id) {
                // Vibrates, then calls the hook; returning false leaves the long press unconsumed.
                AppMyLib.getVibe().vibrate(100);
                OnLongClickPos(posicion);
                return false;
            }
        });
    }

    /**
     * Empty hooks for subclasses.
     */
    public void OnLongClickPos(int position) {
    }

    public void OnClickPos(int position) {
    }

    /**
     * Consulted before each selected row is removed by the delete action; true lets the adapter
     * remove it.
     */
    public boolean RemovePos(int position) {
        return true;
    }

    /**
     * Without a "data" array nothing is added and addAll, which sets the empty view, is not
     * called. Loading is still cleared so paging can go on.
     */
    public void OnPostLoad(JSONObject response) throws Exception {
        if (response != null && response.has("data")) {
            try {
                JSONArray jsona = response.getJSONArray("data");
                addAll(jsona);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        loading = false;
    }

    /**
     * Appends the page's rows (load clears the list first). Malformed rows are skipped. The empty
     * view is looked up by emptyElement in the list's parent on each call.
     */
    public void addAll(JSONArray arrayJson) {
        for (int i = 0; arrayJson != null && i < arrayJson.length(); i++) {
            try {
                JSONObject obj = arrayJson.getJSONObject(i);
                adapter.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        View viewEmpty = ((ViewGroup) listView.getParent()).findViewById(R.id.emptyElement);
        // setEmptyView makes the ListView show that view in its place whenever the adapter has no
        // rows.
        listView.setEmptyView(viewEmpty);
        adapter.notifyDataSetChanged();
    }

    //---------------EMPTY--------------------------
    protected TextView createEmpty() {
        // The first call builds a centred emptylist text and sets it as the list's empty view;
        // later calls detach the stored view from its parent. It returns null either way.
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (emptyText != null) {
            ViewGroup parentView = ((ViewGroup) emptyText.getParent());
            parentView.removeView(emptyText);
        } else if (emptyText == null) {
            emptyText = new TextView(mAct.getApplicationContext());
            emptyText.setText(mAct.getString(R.string.emptylist));
            emptyText.setLayoutParams(mParams);
            emptyText.setTextColor(mAct.getResources().getColor(R.color.secondary_text));
            emptyText.setGravity(Gravity.CENTER);
            listView.setEmptyView(emptyText);
        }
        return null;
    }

    /**
     * Turns on modal multi-select: a long press starts a contextual action bar with select-all and
     * delete actions. Every check change updates the adapter's selection set and the bar title.
     */
    public void initListMultipleSelect() {

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(
                new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        // Inflate the menu for the CAB
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.multiple_delete, menu);
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // Returns false, so the menu is left as inflated.
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(
                            final ActionMode mode, MenuItem item) {
                        // Respond to clicks on the actions in the CAB
                        int itemId = item.getItemId();
                        if (itemId == R.id.selectAll) {
                            // removeSelection empties the adapter's set before every row is
                            // checked. Checking a row that was unchecked fires
                            // onItemCheckedStateChanged, which toggles that row in the adapter.
                            int checkedCount = adapter.getCount();
                            adapter.removeSelection();
                            for (int i = 0; i < checkedCount; i++)
                                listView.setItemChecked(i, true);
                            // The title shows the total row count; for example, 7 rows give "7
                            // Selected".
                            mode.setTitle(checkedCount + "  Selected");
                            return true;
                        } else if (itemId == R.id.delete) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mAct);
                            builder.setMessage(mAct.getString(R.string.confirm_deletes));
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });

                            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    SparseBooleanArray selected = adapter.getSelectedIds();
                                    // Walks keys from highest to lowest so earlier removals do not
                                    // shift positions still waiting. With rows 1 and 3 selected, 3
                                    // goes first; removing 1 first would move the old row 3 to
                                    // position 2.
                                    for (int i = (selected.size() - 1); i >= 0; i--) {
                                        if (selected.valueAt(i)) {
                                            int pos = selected.keyAt(i);
                                            if (RemovePos(pos))
                                                adapter.remove(pos);
                                        }
                                    }

                                    // Finishing the action mode closes the bar; the selection set
                                    // is then cleared.
                                    mode.finish();
                                    selected.clear();
                                }
                            });

                            AlertDialog alert = builder.create();
                            alert.setIcon(R.drawable.ic_launcher);
                            alert.setTitle(R.string.title_confirm);
                            alert.show();
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode,
                                                          int position, long id, boolean checked) {
                        // Update the CAB title with the number of checked items
                        int checkedCount = listView.getCheckedItemCount();
                        mode.setTitle(checkedCount + "  Selected");
                        adapter.toggleSelection(position);
                    }
                }
        );
    }
}
