/*
 * Provides an abstract full-screen image slider activity: subclasses supply the image resources
 * and the per-page titles. initView wires the ViewPager to an adapter, builds one indicator dot
 * per page, and sets up the next and finish buttons and an optional title overlay. The activity
 * registers itself as the page-change listener, so each page change re-highlights the dots, swaps
 * next for finish on the last page and refreshes the title overlay. Finishing records
 * "closeSlider" in SharedPref before closing.
 */
package es.garnelor.mylibrary;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garnelor.mylibrary.adapters.ViewPagerSliderAdapter;

public abstract class ViewPagerSlider extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager intro_images;
    private ViewPagerSliderAdapter mAdapter;
    private ImageButton btnNext;
    private ImageButton btnFinish;
    private int dotsCount;
    private ImageView[] dots;
    protected LinearLayout pager_indicator;
    private View viewPagerModal,viewPagerModalClose,viewPagerModalOpen;
    private TextView viewPagerModalTitle;
    private String[] titles;

    /**
     * Images passed to the slider adapter; the adapter's count sets how many pages and dots there
     * are.
     */
    protected abstract int[] getImageResources();
    /**
     * Titles are indexed by page position and may be shorter than the image list; an empty array
     * hides the title overlay and its open button for good.
     */
    protected abstract String[] getImageTitles();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is hidden, and initView must run after setCenterView because it looks up
        // every view through myCenterView.
        toolbar.setVisibility(View.GONE);
        setCenterView(R.layout.pager_slider);
        initView();
    }

    protected void initView() {
        intro_images = (ViewPager) myCenterView.findViewById(R.id.myViewPager);
        btnNext = (ImageButton) myCenterView.findViewById(R.id.btn_next);
        btnFinish = (ImageButton) myCenterView.findViewById(R.id.btn_finish);
        pager_indicator = (LinearLayout) myCenterView.findViewById(R.id.viewPagerCountDots);

        btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // checking for last page if last page user clicks on next
                intro_images.setCurrentItem(intro_images.getCurrentItem() < dotsCount ? intro_images.getCurrentItem() + 1 : 0);
            }
        });

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is stored as the string "true".
                SharedPref.putValue("closeSlider", "true");
                ViewPagerSlider.this.finish();
            }
        });

        mAdapter = new ViewPagerSliderAdapter(this,getImageResources());
        intro_images.setAdapter(mAdapter);
        // The page is set to 0 before the listener is registered, so no onPageSelected fires for
        // the first page; dot 0 is highlighted in setUiPageViewController and the first title is
        // shown by openModalTitle instead.
        intro_images.setCurrentItem(0);
        intro_images.setOnPageChangeListener(this);

        // Must follow setAdapter, since it reads the adapter's count to size the dots.
        setUiPageViewController();

        viewPagerModal = myCenterView.findViewById(R.id.viewPagerModal);
        viewPagerModalOpen = myCenterView.findViewById(R.id.viewPagerModalOpen);
        viewPagerModalClose = myCenterView.findViewById(R.id.viewPagerModalClose);
        viewPagerModalTitle = (TextView)myCenterView.findViewById(R.id.viewPagerModalTitle);
        titles = getImageTitles();
        if(titles.length==0) {
            viewPagerModal.setVisibility(View.GONE);
            viewPagerModalOpen.setVisibility(View.GONE);
        }else{
            // Shows the title of page 0 right away, because no page-selected event fires for the
            // first page.
            openModalTitle();
            viewPagerModalOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openModalTitle();
                }
            });
            viewPagerModalClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPagerModal.setVisibility(View.GONE);
                    viewPagerModalOpen.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    void openModalTitle(){
        int pos = intro_images.getCurrentItem();
        // pages without a title show no modal
        if(pos >= titles.length) {
            return;
        }
        String title = titles[pos];
        // An empty title leaves the overlay's visibility and text unchanged.
        if(!Utils.isEmpty(title)) {
            viewPagerModalTitle.setText(title);
            viewPagerModal.setVisibility(View.VISIBLE);
            viewPagerModalOpen.setVisibility(View.GONE);
        }
    }

    private void setUiPageViewController() {
        // dotsCount is also read by onPageSelected and by the next button, so it must stay equal
        // to the adapter's page count.
        dotsCount = mAdapter.getCount();
            dots = new ImageView[dotsCount];

            for (int i = 0; i < dotsCount; i++) {
                dots[i] = new ImageView(this);
                dots[i].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot_non));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(4, 0, 4, 0);
                // Each dot is added with 4 px of horizontal margin on each side, in page order, so
                // dot i corresponds to page i.
                pager_indicator.addView(dots[i], params);
            }

            // Dot 0 is highlighted to match the initial current item.
            dots[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
    }

    @Override
    public void onPageSelected(int position) {
        // Every dot is reset first, so exactly one dot is highlighted after each page change.
        for (int i = 0; i < dotsCount; i++) {
            dots[i].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot_non));
        }

        dots[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

        // Switches buttons on the last page; for example, with 3 pages, position 2 gives 2 + 1 ==
        // 3, so next is hidden and finish is shown, while positions 0 and 1 show next.
        if (position + 1 == dotsCount) {
            btnNext.setVisibility(View.GONE);
            btnFinish.setVisibility(View.VISIBLE);
        } else {
            btnNext.setVisibility(View.VISIBLE);
            btnFinish.setVisibility(View.GONE);
        }
        // The overlay follows the new page; if the new page has no title, the overlay keeps
        // whatever it showed before.
        openModalTitle();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
