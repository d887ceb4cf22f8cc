/*
 * Hosts tabbed fragments in a ViewPager. onCreate swaps in the tab layout, creates the adapter and
 * links the TabLayout. The first onResume calls setupViewPager, where subclasses add tabs with
 * addNewTab, and only then attaches the adapter. Later resumes forward onResume to the currently
 * shown fragment.
 */
package es.garnelor.mylibrary;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.garnelor.mylibrary.adapters.ViewPagerAdapter;

public abstract class BaseTabActivity extends BaseActivity {
    ViewPagerAdapter adapter;
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void setTemplateView(int idRview) {
        setContentView(R.layout.app_bar_tab_main);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        adapter = new ViewPagerAdapter(getSupportFragmentManager());

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        tabLayout.setupWithViewPager(viewPager);

    }

    protected abstract void setupViewPager();

    /**
     * Instantiates the fragment class by reflection, so it needs an accessible no-argument
     * constructor, and passes actionId and title as arguments. On any failure it returns null and
     * no tab is added. Calls should come from setupViewPager, before the adapter is attached.
     */
    protected Fragment addNewTab(int tag,String title, Class<?> clazz){

        Bundle bundle = new Bundle();
        bundle.putInt("actionId", tag);
        bundle.putString("title",title);


        Fragment fragment;
        try {
            Object myObject = Class.forName(clazz.getName()).newInstance();
            fragment = ((Fragment) myObject);
            fragment.setArguments(bundle);
            adapter.addFrag(fragment, title);

        } catch (Exception e) {
            fragment=null;
            e.printStackTrace();

        }

        return fragment;

    }
    /**
     * Marks that setupViewPager has not run yet, so tab setup happens once, on the first onResume.
     */
    boolean onCreate=true;
    @Override
    public void onResume(){
        super.onResume();
        if(!onCreate)
            adapter.getItem(viewPager.getCurrentItem()).onResume();
        else {
            onCreate=false;

            setupViewPager();

            viewPager.setAdapter(adapter);
        }

    }

    /**
     * Walks the tab strip (the TabLayout's first child) and each tab's children, setting every
     * TextView to text size 10.
     */
    private void changeTabsFont() {

        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTextSize(10);
                }
            }
        }
    }
}
