/*
 * Shows one drawable resource per slider page. The pager takes the page count from the array's
 * length, builds each page on demand in instantiateItem, and removes it in destroyItem. The
 * ImageView itself is the key object that links the pager to each page.
 */
package es.garnelor.mylibrary.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of the slider: one ImageView per image resource.
 */
public class ViewPagerSliderAdapter extends PagerAdapter {
    private Context mContext;
    private int[] mResources;

    public ViewPagerSliderAdapter(Context context, int[] resources) {
        mContext = context;
        mResources = resources;
    }

    @Override
    public int getCount() {
        return mResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough
        // to match a view to its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // position indexes mResources directly; the pager only asks for positions below getCount,
        // that is, below mResources.length.
        imageView.setImageResource(mResources[position]);
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
