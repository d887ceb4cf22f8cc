/*
 * Fills a RecyclerView from a JSON request whose response holds a "data" array, turning each
 * element into an entity of the given class. load resets to the first page and replaces the rows.
 * Once activePager is on, scrolling to the bottom calls pagination, which appends the next page by
 * adding "/page/perPage" to the base URL. currentPage, isLoading and pagerActive are shared by the
 * request callbacks and the scroll listener: setUrlPager raises isLoading and addAll clears it. An
 * observer swaps the list for an empty-list text whenever the adapter has no items.
 */
package es.garnelor.mylibrary;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;
import es.garnelor.mylibrary.request.Get;
import es.garnelor.mylibrary.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GListRecyclerViewPager {
    /**
     * Keeps one of the list and the empty view visible, checked on creation and on every change,
     * insert or removal; it does nothing while the empty view is null or the adapter unset.
     */
    public class RVEmptyObserver extends RecyclerView.AdapterDataObserver {
        private View emptyView;
        private RecyclerView recyclerView;

        public RVEmptyObserver(RecyclerView rv, View ev) {
            recyclerView = rv;
            emptyView = ev;
            checkIfEmpty();
        }


        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        private void checkIfEmpty() {
            if (emptyView != null && recyclerView.getAdapter() != null) {
                final boolean emptyViewVisible =
                        recyclerView.getAdapter().getItemCount() == 0;
                emptyView.setVisibility(emptyViewVisible ? View.VISIBLE : View.GONE);
                recyclerView
                        .setVisibility(emptyViewVisible ? View.GONE : View.VISIBLE);
            }
        }
    }

    RecyclerView mRecyclerView;
    LinearLayoutManager mLayoutManager;
    RecyclerViewAdapter adapter;
    /**
     * Taken from AppMyLib when the object is built, before the constructor body runs, so it is the
     * activity current at that moment.
     */
    Activity mAct = AppMyLib.getActivity();
    String title;
    Request myRequest;
    int pagesTotal;
    boolean pagerActive = false;
    int perPage = 10;
    int currentPage = 0;
    boolean showMessages = true;
    protected boolean isLoading = false;
    /**
     * Must name a class with an accessible no-argument constructor that implements EntityJson;
     * addAll instantiates it once per row.
     */
    Class mClassEntity;
    /**
     * Scratch values written by the scroll listener.
     */
    int pastVisiblesItems, visibleItemCount,
            totalItemCount;
    private String urlOriginal;

    public GListRecyclerViewPager(RecyclerView lstView, RecyclerViewAdapter adapter, Class cls) {
        this.mRecyclerView = lstView;
        this.adapter = adapter;
        this.mRecyclerView.setAdapter(adapter);
        this.mClassEntity = cls;

        mLayoutManager = new LinearLayoutManager(mAct);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        setOnClickItem();

        // The empty text is added to the RecyclerView's parent, which must be a ViewGroup; the
        // observer then hides whichever of the two should not show.
        TextView emptyView = createEmpty();
        ((ViewGroup) mRecyclerView.getParent()).addView(emptyView);
        RVEmptyObserver observer = new RVEmptyObserver(mRecyclerView, emptyView);
        adapter.registerAdapterDataObserver(observer);
        if (mAct instanceof BaseActivity)
            ((BaseActivity) mAct).scrollInsideSwipe(lstView);
    }

    /**
     * Each call registers another observer; after any insertion it scrolls smoothly to the end of
     * the list.
     */
    public void scrollbottom() {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                //smooth scroll to new message
                mLayoutManager.smoothScrollToPosition(mRecyclerView,
                        null, adapter.getItemCount());
            }
        });
    }

    /**
     * Example: base URL items, currentPage 0 and perPage 10 give items/1/10; with paging off the
     * base URL is used unchanged. It also marks a load as in progress.
     */
    public void setUrlPager() {
        String url = urlOriginal;
        if (pagerActive) {
            url += "/" + (currentPage + 1) + "/" + perPage;
        }
        this.myRequest.setUrl(url);
        isLoading = true;
    }

    /**
     * Sets the page size and installs the scroll listener; calling it more than once adds more
     * listeners.
     */
    public void activePager(int perPage) {
        this.perPage = perPage;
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
        load(request, null);
    }

    /**
     * @param request
     * @param Title   If send null dont show dialogo whiteOne texts
     */
    public void load(Request request, String Title) {
        // Resets paging and rebuilds the URL from the request's own parameter URL before sending
        // it.
        this.myRequest = request;
        this.title = Title;
        this.currentPage = 0;
        this.urlOriginal = request.getParamUrl();
        this.setUrlPager();

        // When the activity is being restored, the title is dropped so no loading dialog shows.
        if (mAct instanceof BaseActivity) {
            Bundle savedInstance = ((BaseActivity) mAct).getSavedInstanceState();
            if (savedInstance != null)
                title = null;
        }

        new GAsyncTask(title) {
            @Override
            protected boolean onSuccess(JSONObject response) throws Exception {
                // Rows are cleared only when the answer arrives, so the old list stays visible
                // while loading. The returned flag comes from setShowMessage.
                adapter.clear();
                OnPostLoad(response);
                nextPage();
                return showMessages;
            }
        }.executeQueue(this.myRequest);
    }

    public void setShowMessage(boolean show) {
        this.showMessages = show;
    }

    private void initPager() {
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isLoading) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if (dy > 0) //check for scroll down
                    {
                        // Example: 10 items, first visible position 6 and 4 rows on screen give 10
                        // >= 10, so the next page is requested.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            pagination();
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty "data" array ends paging by clearing pagerActive; an ended pager asks for nothing
     * more. Any other response moves to the next page.
     */
    public void pagination() {
        if (!pagerActive) return;
        setUrlPager();
        new GAsyncTask() {
            @Override
            protected boolean onSuccess(JSONObject response) throws Exception {
                // Rows are appended first; an empty page appends nothing and then turns paging
                // off.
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

    private void setOnClickItem() {
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position of the tapped row view; subclasses react by overriding
                // OnClickPos.
                int index = mRecyclerView.getChildPosition(v);
                OnClickPos(index);
            }
        });
    }

    /**
     * Empty hooks for subclasses to override.
     */
    public void OnRemovePos(int position) {
    }

    public void OnClickPos(int position) {
    }

    /**
     * A "data" value that is not an array leaves jsona null, and a missing key passes an empty
     * array. Both still reach addAll, so the list is refreshed and isLoading is cleared.
     */
    public void OnPostLoad(JSONObject response) throws Exception {
        if (response != null && response.has("data")) {
            JSONArray jsona = null;
            try {
                jsona = response.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            addAll(jsona);
        } else {
            addAll(new JSONArray());
        }
    }

    /**
     * Rows that fail to parse or build are logged and skipped, and entities that are not
     * RecyclerEntity are dropped. Clearing isLoading at the end lets the scroll listener ask for
     * the next page.
     */
    public void addAll(JSONArray arrayJson) {
        for (int i = 0; arrayJson != null && i < arrayJson.length(); i++) {
            try {
                JSONObject obj = arrayJson.getJSONObject(i);
                EntityJson entity = (EntityJson) mClassEntity.newInstance();
                entity.loadData(obj);
                if (entity instanceof RecyclerEntity)
                    adapter.add((RecyclerEntity) entity);
            } catch (Exception e) {
                e.printStackTrace();
                AppMyLib.PutLog(e.getMessage());
            }
        }
        adapter.notifyDataSetChanged();
        isLoading = false;
    }


    //---------------EMPTY--------------------------
    protected TextView createEmpty() {
        TextView emptyText = null;
        ViewGroup.LayoutParams mParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        boolean emptyTxt = false;
        if (emptyTxt) {
            ViewGroup parentView = ((ViewGroup) emptyText.getParent());
            parentView.removeView(emptyText);
        } else if (!emptyTxt) {
            // Builds a centred text filling the parent, showing the emptylist string in the
            // secondary text colour.
            emptyText = new TextView(mAct.getApplicationContext());
            emptyText.setText(mAct.getString(R.string.emptylist));
            emptyText.setLayoutParams(mParams);
            emptyText.setTextColor(mAct.getResources().getColor(R.color.secondary_text));
            emptyText.setGravity(Gravity.CENTER);
            return emptyText;
        }
        return null;
    }
}
