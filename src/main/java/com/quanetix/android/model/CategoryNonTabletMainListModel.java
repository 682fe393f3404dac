/*
 * Phone list adapter for the main screen. Row 0 is a banner, whose item is the app name string;
 * the categories follow, then the in-app purchase actions. getItem maps a position into one of
 * these three ranges, and getView shows one of three sublayouts inside a shared row layout based
 * on the item's type. Category rows show a progress bar while a download is under way and a badge
 * based on ForuProfile counts or badge properties. Profile changes and new in-app actions
 * invalidate the whole list.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.FavoritesCategory;
import com.quanetix.android.category.ForuCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.utility.BadgePropsLoader;

import java.util.ArrayList;

public class CategoryNonTabletMainListModel extends CategoryListModel
{   private String appName;
    /**
     * Pixel size of the banner decoded at the screen density, used to scale the portrait banner's
     * height.
     */
    private int bannerWidth, bannerHeight;
    private ForuProfile foruProfile;
    /**
     * Starts empty, so the list holds only the banner and categories until setInAppActions is
     * called.
     */
    private ArrayList<InAppAction> inAppActions = new ArrayList<InAppAction> ();

    public CategoryNonTabletMainListModel (Activity activity)
    {   super (activity);
        appName = activity.getString (R.string.app_name);
        // Fills cats before anything else.
        initCats ();

        // set banner-related vars using options
        BitmapFactory.Options options = new BitmapFactory.Options ();
        // Decoding at the display's density makes the measured width and height match the banner
        // as drawn on this screen.
        options.inTargetDensity = UBActivity.getDisplayMetrics (activity).densityDpi;
        Bitmap bannerBM = BitmapFactory.decodeResource (activity.getResources(), R.drawable.banner, options);
        bannerWidth = bannerBM.getWidth();
        bannerHeight = bannerBM.getHeight();

        foruProfile = ForuProfile.getInstance (activity);
        // Registered under the class name; any profile change invalidates the list so badge counts
        // are redrawn.
        foruProfile.addListener(CategoryNonTabletMainListModel.class.getName(), new ForuProfile.ForuProfileChangedListener() {
            public void onForuProfileChanged (int totalUpdated, int timelineUpdated) {
                notifyDataSetInvalidated();
            }
        });
    }

    @Override
    public boolean areAllItemsEnabled ()
    {   return false;
    }

    @Override
    public boolean isEnabled (int position)
    {   Object obj = getItem (position);
        // The banner is never enabled, an in-app action always is, and a category only when its
        // getIsClickable is true.
        return position > 0 && (obj instanceof InAppAction || obj instanceof Category && ((Category) obj).getIsClickable());
    }

    @Override
    public int getCount()
    {   return cats.size() + inAppActions.size() + 1;
    }

    @Override
    public Object getItem (int position)
    {   if (position == 0)
            return appName;
        // With 5 categories, positions 1 to 5 return cats 0 to 4, and positions 6 and 7 return
        // actions 0 and 1.
        int inAppActionPos = cats.size() + 1;
        if (position >= inAppActionPos)
            return inAppActions.get (position - inAppActionPos);
        return cats.get (position - 1);
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent)
    {   RelativeLayout bannerItemRL = getRelativeLayout (activity, convertView, R.layout.cat_main_list_item_rl);
        RelativeLayout cvItemRL = (RelativeLayout) bannerItemRL.findViewById (R.id.list_item_ll);
        RelativeLayout bannerRL = (RelativeLayout) bannerItemRL.findViewById (R.id.banner_rl);
        RelativeLayout inAppActionItemRL = (RelativeLayout) bannerItemRL.findViewById (R.id.in_app_action_item_rl);
        TextView tv = (TextView) bannerItemRL.findViewById (R.id.badge);

        Object obj = getItem (position);
        if (obj instanceof String)
        {   cvItemRL.setVisibility (View.GONE);
            bannerRL.setVisibility (View.VISIBLE);
            inAppActionItemRL.setVisibility (View.GONE);

            // based on landscape orientation, show one or the other item
            ImageView port_iv = (ImageView) bannerRL.findViewById (R.id.list_item_banner_port_iv);
            FrameLayout land_fl = (FrameLayout) bannerRL.findViewById (R.id.list_item_banner_land_fl);
            if (UBActivity.isLandscape(activity))
            {   port_iv.setVisibility (View.GONE);
                land_fl.setVisibility (View.VISIBLE);
            }
            else
            {   port_iv.setVisibility (View.VISIBLE);
                land_fl.setVisibility (View.GONE);
                // make sure that height is in proportion to width
                RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) port_iv.getLayoutParams ();
                // Height scales with screen width, multiplied before dividing in integer math. A
                // 480×120 banner on a 1080-pixel-wide screen gets a height of 120×1080/480 = 270.
                rllp.height = bannerHeight * UBActivity.getDisplayMetrics (activity).widthPixels / bannerWidth;
            }
        }
        else if (obj instanceof InAppAction)
        {   cvItemRL.setVisibility (View.GONE);
            bannerRL.setVisibility (View.GONE);
            inAppActionItemRL.setVisibility (View.VISIBLE);
            TextView titleTV = (TextView) inAppActionItemRL.findViewById (R.id.in_app_action_item_tv);
            ImageView iconIV = (ImageView) inAppActionItemRL.findViewById (R.id.in_app_action_item_iv);
            iconIV.setImageResource (R.drawable.shopping_cart);
            titleTV.setText (((InAppAction) obj).getDisplayText());
        }
        else
        {   cvItemRL.setVisibility (View.VISIBLE);
            bannerRL.setVisibility (View.GONE);
            inAppActionItemRL.setVisibility (View.GONE);
            ImageView iv = (ImageView) cvItemRL.findViewById (R.id.icon_iv);
            ProgressBar pb = (ProgressBar) cvItemRL.findViewById (R.id.pb);
            TextView tvMain = (TextView) cvItemRL.findViewById (R.id.list_item_text);

            Category cat = (Category) obj;
            String catName = cat.getName();

            // initialize progress
            boolean iconDisplayStd = true;
            // The progress bar appears only for a content category whose progress is at least 0
            // and below 100; at 100 or with no entry the icon is shown.
            if (cat instanceof ContentCategory)
            {   int catCode = ((ContentCategory) cat).getCatCode();
                if (catCodeToProgMap.containsKey (catCode))
                {   int prog = catCodeToProgMap.get (catCode);
                    if (prog >= 0 && prog < 100)
                    {   // show progress bar
                        iconDisplayStd = false;
                        pb.setVisibility (View.VISIBLE);
                        iv.setVisibility (View.GONE);
                        pb.setProgress (prog);
                    }
                }
            }

            if (iconDisplayStd)
            {   pb.setVisibility (View.GONE);
                iv.setVisibility (View.VISIBLE);
                CatImageCache.getCatImageCache().getCatIcon(activity, cat, iv, false);
            }

            tvMain.setText (cat.getName());
            // Favorites and journals show the count of updated items, the ForU feed shows a
            // timeline-updated flag, and other ForU types hide the badge. These checks come before
            // the downloading case, so a ForU row never shows "UPDATING".
            if (cat instanceof FavoritesCategory)
            {   int updated = foruProfile.getTotalUpdatedForFavorites();
                BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(tv, updated);
            }
            else if (cat instanceof ForuCategory) {
                ForuCategory foruCat = (ForuCategory) cat;
                if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_journals) {
                    int updated = foruProfile.getTotalUpdatedForU();
                    BadgePropsLoader.getProperties(activity).applyBadgeSearchFeed(tv, updated);
                }
                else if (foruCat.getForuType() == ForuCategory.ForuCatType.foru_feed) {
                    boolean updated = foruProfile.getTimelineUpdated();
                    BadgePropsLoader.getProperties(activity).applyBadgeForu(tv, updated);
                }
                else {
                    tv.setVisibility (View.GONE);
                }
            }
            else if (!iconDisplayStd)
            {   tv.setText ("UPDATING");
                tv.setVisibility (View.VISIBLE);
            }
            else
            {   int catCode = CategoriesDB.getCategoriesDB (activity).getCatCode (catName);
                BadgePropsLoader.getProperties (activity).applyBadge (tv, catCode, activity);
            }
        }
        return bannerItemRL;
    }

    /**
     * Keeps the caller's list itself and invalidates the list so the new rows appear after the
     * categories.
     */
    public void setInAppActions(ArrayList<InAppAction> inAppActions) {
        this.inAppActions = inAppActions;
        notifyDataSetInvalidated();
    }

}
