/*
 * Shows reservations in three tabs (pending, confirmed and entered), each a ReservasListFrg told
 * which list to show by an "actionId" argument. onCreate creates the adapter, fills it through
 * setupViewPager, and opens the tab matching the activity's action id via getTabSelect. On later
 * resumes, the visible fragment's onResume is called again.
 */
package cl.garrotro.conductor;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cl.garrotro.conductor.frg.ReservasListFrg;
import cl.garrotro.conductor.utils.mBaseActivity;

import es.garnelor.mylibrary.adapters.ViewPagerAdapter;

public class ReservasTab
        extends
        mBaseActivity {
	TabLayout tabLayout;
	ViewPager viewPager;
	ViewPagerAdapter adapter;
	/**
	 * Cleared by the first onResume, which follows onCreate.
	 */
	boolean onCreate=true;
	
    @Override
    protected void setTemplateView(int idRview) {
        setContentView(R.layout.v_reservas_tab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        // The adapter must exist before setupViewPager runs, since addNewTab adds fragments to it.
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        setupViewPager();

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        viewPager.setCurrentItem(getTabSelect());
        tabLayout.setupWithViewPager(viewPager);

    }

    protected void setupViewPager() {

        // Tab order here must match the indexes getTabSelect returns: pending 0, confirmed 1,
        // entered 2.
        addNewTab(R.id.opReservasPendientes, getString(R.string.title_pendientes), ReservasListFrg.class);
        addNewTab(R.id.opReservasConfirmadas, getString(R.string.title_confirmadas), ReservasListFrg.class);
        addNewTab(R.id.opReservasIngresadas, getString(R.string.title_ingresadas), ReservasListFrg.class);
        viewPager.setAdapter(adapter);

    }

    

	protected void addNewTab(int actionId, String tittle, Class<?> frg) {

        Bundle bd = new Bundle();
        bd.putInt("actionId", actionId);


        Fragment fragment = null;
        try {
            // Reflection builds the fragment from its class name, which needs a public no-argument
            // constructor. If that fails, the stack trace is printed and the tab is skipped,
            // shifting the positions of later tabs.
            Class<?> classF = Class.forName(frg.getName());
            fragment = (Fragment) classF.newInstance();
            fragment.setArguments(bd);

            adapter.addFrag(fragment, tittle);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    int getTabSelect() {
        int tab = 0;
        // Maps the action id to a tab index; for example, opReservasIngresadas gives 2, while
        // pending and any other id give 0.
        switch (getActionId()) {
            case R.id.opReservasConfirmadas:
            	tab=1;
                break;
            case R.id.opReservasIngresadas:
            	tab=2;
                break;
            default:
                tab = 0;
                break;
        }
        return tab;
    }

	@Override
	public void onResume() {
		super.onResume();
		// refresh the visible tab when coming back, but not on first display
		if(!onCreate){
		// Looks up the fragment at the pager's current position in the adapter and calls its
		// onResume directly.
		adapter.getItem(viewPager.getCurrentItem()).onResume();
		} else {
			onCreate=false;
		}
	}

	@Override
	public void onBackPressed() {
		AppState.getOption(R.id.opHome);
		finish();
	}

	 /**
	  * Walks the children of the TabLayout's first child and sets every TextView inside each of
	  * them to size 10, in sp as TextView.setTextSize(float) uses.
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
