/*
 * Binds the values of a JSONObject onto the child views of a row or screen: each GField pairs a
 * view resource id with a JSON key, and its setData writes that value into the view. Every field
 * type is an inner class, so it is created through a report instance, and its constructor adds it
 * to that report's listField. setValues walks listField in order, finds each child view either by
 * id or from the tag cache it filled on an earlier call, copies the row's index tag onto the child
 * and calls setData. mContext, taken at construction, is shared by the field types that load
 * fonts, resources or create views.
 */
package es.garnelor.mylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import es.garnelor.mylibrary.images.ImageLoader;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GReport {
    protected Context mContext;
    /**
     * Fields in the order they were created or added; setValues binds them in this order.
     */
    protected Vector<GField> listField=new Vector<GField>();
    protected String titleName;
    protected JSONObject mData;
    protected View mView;

    public GReport(Context mCtx){
        mContext=mCtx;
    }
    public void addField(GField f){
        // A field built on this report is already listed by its constructor.
        if (!listField.contains(f)) listField.add(f);
    }
    /**
     * Removes only the first field whose name equals the name of f, which need not be f itself;
     * with no match the list is unchanged.
     */
    public void removeField(GField f){
        for(int i=0; i<listField.size(); i++){
            if(listField.get(i).getName().equals(f.getName())){
                listField.remove(i);
                break;
            }
        }
    }
    /**
     * A position at or past the end gives null; a negative position reaches Vector.get and throws.
     */
    public GField getField(int pos){
        return pos<listField.size()?listField.get(pos):null;
    }
    public int getSize(){
        return listField.size();
    }

    /**
     * With fromTag false each child is looked up by id and cached as a tag on item under that same
     * id; with fromTag true only that cache is read, so a view never bound with fromTag false
     * yields no children and nothing is set. A null data skips every setData but still fills the
     * cache.
     */
    public void setValues(View item, JSONObject data, boolean fromTag) {
        mView=item;
        mData=data;
        for (int i=0; i<listField.size();i++){
            View elView=null;
            GField field=listField.get(i);
            int idRView=field.getId();
            String name = field.getName();
            if (!fromTag){
                elView = item.findViewById(idRView);
            } else {
                elView=(View)item.getTag(idRView);
            }
            if(elView!=null && data!=null){
                try {
                    // The row's position stored under R.id.tag_index is copied onto each child, so
                    // code holding only the child can read it; a row without that tag gives 0.
                    Object index=item.getTag(R.id.tag_index);
                    if (index==null) index=0;
                    elView.setTag(R.id.tag_index,index);
                    // A JSONException from one field is only logged and the loop goes on to the
                    // next field; any other exception thrown by setData leaves setValues.
                    field.setData(elView, data);
                } catch (JSONException e) {e.printStackTrace();}
            }
            if(!fromTag && elView!=null)
                item.setTag(idRView, elView);
        }
    }
    /**
     * Reads the key set by setTitle; if the key is missing, the exception is logged and the fixed
     * placeholder text is returned instead.
     */
    public String getTitle(JSONObject data){
        String title;
        try {
            title=data.getString(titleName);
        } catch (JSONException e) {
            e.printStackTrace();
            title="Sin título";
        }
        return title;
    }
    public void setTitle(String titleName){
        this.titleName=titleName;
    }

    /**
     * Plain text field: shows the JSON value in a TextView and, by default, hides the view when
     * the value is absent or empty; subclasses override setData to render the value differently.
     */
    public class GField {
        protected int idResource;
        protected String nameAttr;
        /**
         * Used only when the key is missing from the data; a present but empty value does not fall
         * back to it.
         */
        protected String value_default;
        /**
         * When true, which is the default, setData sets the view to GONE for an empty or null
         * value.
         */
        protected boolean hidden_is_null;

        public GField(int idResource, String nameAttr){
            this(idResource,nameAttr, true);
        }
        public GField(int idResource, String nameAttr, boolean hidden_is_null){
            this.hidden_is_null=hidden_is_null;
            this.idResource=idResource;
            this.nameAttr=nameAttr;
            // Because of this, addField on a field built for this report finds it already listed
            // and does not add it twice.
            listField.add(this);
        }
        public void show_is_null(){
            this.hidden_is_null =false;
        }
        public void setDefault(String value){
            value_default=value;
        }
        public int getId() {
            return idResource;
        }
        public String getName() {
            return nameAttr;
        }
        public String getValue(JSONObject data) throws JSONException {
            return data.getString(nameAttr);
        }
        /**
         * The value starts as the default and is replaced by the JSON value if the key exists: for
         * {"n":""} the empty string wins, for {} the default is used. A JSON null comes back as
         * the text "null" and counts as empty.
         */
        public void setData(View view, JSONObject data) throws JSONException {
            String value=value_default;
            try {
                value = getValue(data);
            }catch (JSONException e){e.printStackTrace();}
            // An empty value never forces VISIBLE, so with hidden_is_null false the view keeps the
            // visibility and text left by an earlier bind.
            if (value==null || value.equals("null") || value.isEmpty()){
                if (hidden_is_null){
                    view.setVisibility(View.GONE);
                }
            }else {
                view.setVisibility(View.VISIBLE);
                if(view instanceof TextView) {
                    ((TextView)view).setText(value);
                }
            }
        }
        /**
         * Sets already styled text directly, without a JSON lookup; data must be a Spanned or the
         * cast throws ClassCastException.
         */
        public void setData2(View el, Object data) {
            TextView f = (TextView) el;
            f.setText((Spanned)data);
        }
    }
    /**
     * Attaches a click listener instead of showing data; it has no JSON key and ignores the data
     * passed in.
     */
    public class GFieldClick extends GField{
        View.OnClickListener onClick;
        public GFieldClick(int field_resourse, View.OnClickListener onClick) {
            super(field_resourse, null);
            this.onClick=onClick;
        }
        @Override
        public void setData(View view, JSONObject values) {
            // Runs on every bind, so a reused view always ends up with this field's listener.
            view.setOnClickListener(onClick);
        }

    }
    /**
     * Text field whose typeface is loaded once, in the constructor, through FontManager from the
     * path "fonts/" plus the R.string.fontawesome string.
     */
    public class GFieldTextFont extends GField{
        Typeface font;
        public GFieldTextFont(int field_resourse, String nameAttr) {
            super(field_resourse, nameAttr);
            font = FontManager.getInstance(mContext).loadFont("fonts/"+mContext.getString(R.string.fontawesome));
        }
        @Override
        public void setData(View view, JSONObject data) throws JSONException {
            // A view that is not a TextView is left untouched, including its visibility.
            if (view instanceof TextView) {
                ((TextView) view).setTypeface(font);
                super.setData(view, data);
            }
        }
    }
    /**
     * Renders the value as HTML through Utils.fromHtml; it ignores setDefault and hidden_is_null,
     * and a missing key is only logged.
     */
    public class GFieldTextHtml extends GField{
        public GFieldTextHtml(int idResource, String nameAttr) {
            super(idResource, nameAttr);
        }
        @Override
        public void setData(View view, JSONObject data) {
            try {
                String value=data.getString(nameAttr);
                if (value==null || value.equals("null") || value.isEmpty()){
                    //Si no encuentra el Atributo no deveriamos llegar aqui.
                }else if(view instanceof TextView) {
                    ((TextView)view).setText(Utils.fromHtml(value));
                }
            } catch (JSONException e) { e.printStackTrace();}
        }
    }
    /**
     * Puts the value into a format string with String.format: format "%s km" and value "12" give
     * "12 km". A missing key throws JSONException out to setValues, and a view that is not a
     * TextView throws ClassCastException.
     */
    public class GFieldTextFormat extends GField{
        private String format;

        public GFieldTextFormat(int field_resourse, String name, String pformat) {
            super(field_resourse, name);
            format=pformat;
        }

        @Override
        public void setData(View el, JSONObject data) throws JSONException {
            TextView tf = (TextView) el;
            String value=this.getValue(data);
            String text= String.format(format, value);
            tf.setText(text);
        }
    }
    /**
     * Rating row: fills a ViewGroup with max images, the first value of them showing idItemSelect
     * and the rest idItemUnSelect; dimention is the width and height of each image in pixels.
     */
    public class GFieldStart extends GField{
        int idItemSelect;
        int idItemUnSelect;
        int dimention=40;
        int max=5;
        public GFieldStart(int id, String name) {
            super(id, name);
        }

        public void setMax(int max){
            this.max=max;
        }
        public void setDimention(int dim){
            this.dimention=dim;
        }
        public void setItems(int select,int unselect){
            idItemSelect=select;
            idItemUnSelect=unselect;
        }

        @Override
        public void setData(View view, JSONObject data) throws JSONException {
            String val=this.getValue(data);
            // The value is parsed as a float and truncated, so "3.7" with max 5 gives 3 selected
            // and 2 unselected images; a negative value selects none, and non-numeric text throws
            // NumberFormatException, which setValues does not catch.
            int value=(int)Float.parseFloat(val);
            if (value>max){
                value=max;
            }
            ViewGroup li=(ViewGroup)view;
            // Clearing first keeps repeated binds of a reused view from stacking images.
            li.removeAllViews();
            for (int i=0; i<max; i++){
                ImageView item = new ImageView(mContext);
                item.setLayoutParams(new  ViewGroup.LayoutParams(dimention, dimention));
                if (i<value) {
                    item.setImageResource(idItemSelect);
                } else {
                    item.setImageResource(idItemUnSelect);
                }
                li.addView(item);
            }
        }
    }

    /**
     * Rating row drawn with text glyphs: each item shows the string resource idItemIcon in the
     * loaded typeface, so idItemSelect and idItemUnSelect hold color resource ids here, not
     * images.
     */
    public class GStartText extends GFieldStart{
        float size;
        Typeface font;
        int idItemIcon;
        public GStartText(int id, String name, int idItemIcon) {
            super(id, name);
            this.idItemIcon=idItemIcon;
            font = FontManager.getInstance(mContext).loadFont("fonts/"+mContext.getString(R.string.fontawesome));
            idItemSelect=R.color.accent;
            idItemUnSelect=R.color.gray;
            size=mContext.getResources().getDimension(R.dimen.text_size_medium);
        }

        @Override
        public void setData(View view, JSONObject data) throws JSONException {
            String val=this.getValue(data);
            int value=0;
            try {
                // Text that cannot be parsed is logged and treated as 0, so every glyph gets the
                // unselected color.
                value=(int)Double.parseDouble(val);
            }catch (Exception e) { e.printStackTrace(); }
            setData(view,value);
        }
        /**
         * Can be called directly with a number; a value above max is clamped, so 7 with max 5
         * selects all five.
         */
        public void setData(View view, int value) {
            if (value>max){
                value=max;
            }
            ViewGroup li=(ViewGroup)view;
            li.removeAllViews();
            for (int i=0; i<max; i++){
                TextView item = new TextView(mContext);
                item.setText(mContext.getString(idItemIcon));
                item.setTypeface(font);
                // size comes from getDimension, which is already in pixels, hence COMPLEX_UNIT_PX.
                item.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // Each glyph wraps its content and gets a 5-pixel left margin.
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                params.setMargins(5, 0, 0, 0);

                if (i<value) {
                    item.setTextColor(ContextCompat.getColor(mContext, idItemSelect));
                } else {
                    item.setTextColor(ContextCompat.getColor(mContext, idItemUnSelect));
                }
                li.addView(item,params);
            }
        }
        public void setSize(float size){
            this.size=size;
        }
    }

    /**
     * Remote image whose loaded Bitmap is handed, together with the target ImageView, to
     * Utils.ImgCircule through the loader's callback.
     */
    public class GPictureRemoteCircule extends GPictureRemote{
        Callback onGetName;
        public GPictureRemoteCircule(int imgicon, String name) {
            super(imgicon, name);
        }

        public GPictureRemoteCircule(int imgicon, Callback onGetName) {
            super(imgicon, "");
            this.onGetName=onGetName;
        }

        @Override
        public void setData(View el, final JSONObject data) throws JSONException {
            final ImageView field = (ImageView) el;
            // Unlike GPictureRemote, an empty URL is still passed to the loader.
            String url=getValue(data);
            ImageLoader.getInstance().DisplayImage(url, field,new Callback() {
                @Override
                public void execute(Object result) {
                    Bitmap bitmap=(Bitmap) result;
                    Utils.ImgCircule(field, bitmap);
                }
            });
        }
    }
    /**
     * Loads an image URL from the data into an ImageView through the shared ImageLoader; an empty
     * URL skips the load and leaves the current image in place.
     */
    public class GPictureRemote extends GField {
        public GPictureRemote(int imgicon, String name) {
            super(imgicon, name);
        }

        @Override
        public void setData(View el, JSONObject data) throws JSONException {
            final ImageView field = (ImageView) el;
            String url=getValue(data);
            if (!url.isEmpty()){
                ImageLoader.getInstance().DisplayImage(url, field);
            }
        }
    }
    /**
     * Shows a drawable whose resource id is stored as decimal text in the data; non-numeric text
     * throws NumberFormatException, which setValues does not catch.
     */
    public class GPictureResource extends GField {
        public GPictureResource(int imgicon, String name) {
            super(imgicon, name);
        }

        @Override
        public void setData(View el, JSONObject data) throws JSONException {
            final ImageView f = (ImageView) el;
            String idRes=getValue(data);
            final int idimg = Integer.parseInt(idRes);
            f.setImageResource(idimg);
        }
    }
}
