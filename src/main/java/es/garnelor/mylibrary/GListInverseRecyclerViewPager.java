/*
 * Variant of the paged RecyclerView list that inserts each loaded row at position 0, so a page
 * appears in reverse order above the rows already shown.
 */
package es.garnelor.mylibrary;

import android.support.v7.widget.RecyclerView;

import es.garnelor.mylibrary.adapters.EntityJson;
import es.garnelor.mylibrary.adapters.RecyclerEntity;
import es.garnelor.mylibrary.adapters.RecyclerViewAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class GListInverseRecyclerViewPager extends GListRecyclerViewPager {
    public GListInverseRecyclerViewPager(RecyclerView lstView, RecyclerViewAdapter adapter, Class cls) {
        super(lstView, adapter, cls);
    }

    /**
     * Unlike the parent, this installs no scroll listener, so further pages load only when
     * pagination is called directly.
     */
    @Override
    public void activePager(int perPage) {
        this.perPage = perPage;
        pagerActive = true;
    }

    @Override
    public void addAll(JSONArray arrayJson) {
        for (int i = 0; arrayJson != null && i < arrayJson.length(); i++) {
            try {
                JSONObject obj = arrayJson.getJSONObject(i);
                EntityJson entity = (EntityJson) mClassEntity.newInstance();
                entity.loadData(obj);
                // Example: rows A, B and C are inserted in turn at 0, leaving C, B, A.
                if (entity instanceof RecyclerEntity)
                    adapter.insert((RecyclerEntity) entity, 0);
            } catch (Exception e) {
                e.printStackTrace();
                AppMyLib.PutLog(e.getMessage());
            }
        }
        adapter.notifyDataSetChanged();
        isLoading = false;
    }
}
