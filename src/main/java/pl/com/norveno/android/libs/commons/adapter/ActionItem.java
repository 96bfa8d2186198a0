package pl.com.norveno.android.libs.commons.adapter;

import android.graphics.drawable.Drawable;

/**
 * Represents an item of an action dialog.
 */
public class ActionItem {

    /** Image resource id */
    public int imageResource;

    /** Image drawable */
    public Drawable imageDrawable;

    /** Label resource id */
    public Integer titleResource;

    /** Label */
    public String titleString;

    public Object tag;

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Constructor
     * 
     * @param imageResource
     *            image resource id
     * @param titleString
     *            label
     */
    public ActionItem(int imageResource, String titleString) {
        // Gives no title resource, so the adapter shows titleString. Pass -1 as imageResource for
        // a row without an icon.
        this.imageResource = imageResource;
        this.titleString = titleString;
    }

    /**
     * Constructor
     * 
     * @param imageDrawable
     *            image Drawable to display
     * @param titleString
     *            label
     */
    public ActionItem(Drawable imageDrawable, String titleString) {
        // imageResource stays 0, but the adapter checks imageDrawable first, so the drawable is
        // what gets shown.
        this.imageDrawable = imageDrawable;
        this.titleString = titleString;
    }

    /**
     * Constructor
     * 
     * @param imageResource
     *            image resource id in resources package
     * @param titleResource
     *            label id
     */
    public ActionItem(int imageResource, Integer titleResource) {
        // A non-null titleResource takes precedence in the adapter, so the label is always read
        // from resources.
        this.imageResource = imageResource;
        this.titleResource = titleResource;
    }

}
