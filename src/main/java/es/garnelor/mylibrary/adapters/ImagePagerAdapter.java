/*
 * Pages through images given as URL strings, each shown in an ImageView that ImageLoader fills.
 * Tapping a page opens a dialog with a zoomable TouchImageView showing the cached file for that
 * URL. The URL travels from instantiateItem to the click listener in the view's R.id.tag_value
 * tag. Items are added only through addItem.
 */
package es.garnelor.mylibrary.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import es.garnelor.mylibrary.AppMyLib;
import es.garnelor.mylibrary.R;
import es.garnelor.mylibrary.images.ImageLoader;
import es.garnelor.mylibrary.views.TouchImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImagePagerAdapter extends PagerAdapter {

    Context context;
    List<String> arrayList;

    public ImagePagerAdapter(Context context) {
        this.context = context;
        arrayList = new ArrayList<String>();
    }

    public void addItem(String item) {
        arrayList.add(item);
    }

    @Override
    public int getCount() {
        return arrayList!=null?arrayList.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // This works because instantiateItem returns the ImageView itself as the page's key
        // object.
        return view == ((ImageView) object);

    }

    /**
     * One listener is shared by every page. It keeps no state of its own and reads the URL from
     * the clicked view.
     */
    View.OnClickListener zoom = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The dialog is built on the activity held by AppMyLib, not on the adapter's context.
            final Dialog dialog = new Dialog(AppMyLib.getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.alert_dialog_image);
            String url = (String) v.getTag(R.id.tag_value);
            // The bitmap comes from the file that ImageLoader's cache maps to the URL, not from
            // the page's ImageView. The value 1000 is passed to decodeFile as given.
            File file = ImageLoader.getInstance().getFileCache(url);
            Bitmap bitmap = ImageLoader.getInstance().decodeFile(file,1000);
            TouchImageView image = (TouchImageView) dialog.findViewById(R.id.dialog_content_img);
            image.setImageBitmap( bitmap);
            // A transparent background leaves only the image visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    };

    @Override
    public Object instantiateItem(ViewGroup container, int position) {


        ImageView imageView = new ImageView(context);
        imageView.setOnClickListener(zoom);
        // The URL is stored on the view so the shared zoom listener can find it.
        String url = arrayList.get(position);
        imageView.setTag(R.id.tag_value,url);
        // Loading is left to ImageLoader; this method returns once the view is added.
        ImageLoader.getInstance().DisplayImage(url,imageView);
        ((ViewPager) container).addView(imageView, 0);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        ((ViewPager) container).removeView((ImageView) object);

    }
}
