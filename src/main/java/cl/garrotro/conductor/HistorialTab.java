package cl.garrotro.conductor;

import cl.garrotro.conductor.frg.ReservasListFrg;

/**
 * Tabbed reservations screen cut down to a single tab of finished reservations, listed by
 * ReservasListFrg.
 */
public class HistorialTab extends ReservasTab {



    @Override
    protected void setupViewPager() {
        addNewTab(R.id.opReservasFinalizadas, getString(R.string.title_finalizadas), ReservasListFrg.class);
        viewPager.setAdapter(adapter);
    }

}
