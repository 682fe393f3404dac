/*
 * Builds a fixed profile menu whose rows are the ListItem constants in declaration order.
 * onCreateView gathers the base URL, platform, customer key and an app id string, then installs
 * ProfileItemsAdapter. The adapter maps each position to ListItem.values()[position], and derives
 * each row's view type and display text from the constant's name. Item clicks either open a web
 * dialog built from baseURL and the customer key, or pass a drawer type to
 * UBActivity.performGeneralAppDrawerTasks. The fields set in onCreateView are read by those
 * clicks, so onCreateView must run before any click.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.drawer.NavDrawerItem;
import com.quanetix.android.utility.PropsLoader;

@SuppressWarnings("FieldCanBeLocal")
public class MedlProfileFrag extends Fragment {

    /**
     * Set in onCreateView and read by ItemViewHolder.onClick.
     */
    private String baseURL;
    private String appIdStr;
    private String platform;
    private String customerKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity a = getActivity();

        // Put together data necessary for some intents and webdialog calls
        String versionName = "NA";
        // If the package lookup fails, versionName stays "NA" and the app id still gets built.
        try {  versionName = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;  }
        catch (PackageManager.NameNotFoundException e) {  e.printStackTrace();  }
        PropsLoader pl = PropsLoader.getProperties(a);
        baseURL = pl.getBaseUrl(a);
        platform = UBActivity.getPlatform(a);
        String creatorId = PropsLoader.getCreatorId(a);
        // Creator id c, platform p and version 2.1 give "c_p_2.1".
        appIdStr = creatorId + "_" + platform + "_" + versionName;
        customerKey = pl.getCustomerKey();

        a = getActivity();
        LayoutInflater li = a.getLayoutInflater();
        // Inflated with no parent.
        ViewGroup rl = (ViewGroup)li.inflate(R.layout.medl_profile_frag, null);

        RecyclerView rv = (RecyclerView)rl.findViewById(R.id.rv);

        rv.setHasFixedSize(true);
        LinearLayoutManager lm = new LinearLayoutManager(a);
        rv.setLayoutManager(lm);
        ProfileItemsAdapter pia = new ProfileItemsAdapter();
        rv.setAdapter(pia);

        return(rl);
    }

    /**
     * Declaration order is row order and the constant count is the row count. The "hdr_" prefix
     * makes a header row, and the text after the first underscore, with underscores turned to
     * spaces, becomes the row's label.
     */
    private enum ListItem {
        top_banner,
        // Application Support section
        hdr_APPLICATION_SUPPORT,
            item_Your_Account,
            item_Your_Institution,
            item_Your_Interests,
            item_Get_Support,
            item_Give_Feedback,
            item_Rate_this_App,
        // Unbound Medicine section
        hdr_UNBOUND_MEDICINE,
            item_View_All_Unbound_Apps,
            item_Learn_About_Us,
        verck
    }

    // The main adapter for the list
    private class ProfileItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ProfileItemsAdapter() { }

        @Override
        public int getItemViewType(int position) {
            // 0=item, 1=hdr, 2=verck, 3=top_banner
            ListItem li = ListItem.values()[position];

            // top_banner and verck are tested by identity before the prefix test; every other
            // constant without "hdr_" is a clickable item.
            if (li == ListItem.top_banner)    return(3);
            else if (li == ListItem.verck)    return(2);
            else if (li.name().startsWith("hdr_"))    return(1);

            return(0);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder ret = null;

            LayoutInflater li = LayoutInflater.from(parent.getContext());

            // There is no default; a type other than 0 to 3 would return a null holder.
            switch(viewType) {
            case 0: {
                RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_profile_list_item_rl, parent, false);
                ret = new ItemViewHolder(rl);
                break;
            }

            case 1: {
                RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_profile_list_header_rl, parent, false);
                ret = new HeaderViewHolder(rl);
                break;
            }

            case 2: {
                RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_profile_list_verck_rl, parent, false);
                ret = new VerckViewHolder(rl);
                break;
            }

            case 3: {
                RelativeLayout rl = (RelativeLayout)li.inflate(R.layout.medl_profile_list_top_banner_rl, parent, false);
                ret = new TopBannerHolder(rl);
                break;
            }}

            return ret;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ListItem li = ListItem.values()[position];
            String name = li.name();

            // "item_Rate_this_App" gives indexOf('_') = 4, then "Rate_this_App", then "Rate this
            // App"; "hdr_UNBOUND_MEDICINE" gives "UNBOUND MEDICINE".
            String displayName = name.substring(name.indexOf('_')+1).replace("_", " ");

            // Type 3, the top banner, needs no binding and falls through every branch.
            if (getItemViewType(position) == 0) {
                ItemViewHolder ivh = (ItemViewHolder)holder;
                // Every current item constant has a case below; a new item constant without one
                // would pass -1 as the icon resource.
                int img = -1;
                switch(li) {
                case item_Your_Account:    img = R.drawable.ic_profile_account;
                    break;
                case item_Your_Interests:    img = R.drawable.ic_profile_interests;
                    break;
                case item_Your_Institution:    img = R.drawable.ic_profile_institution;
                    break;
                case item_Get_Support:    img = R.drawable.ic_profile_support;
                    break;
                case item_Give_Feedback:    img = R.drawable.ic_profile_give_feedback;
                    break;
                case item_Rate_this_App:    img = R.drawable.ic_profile_rate_this_app;
                    break;
                case item_Learn_About_Us:    img = R.drawable.ic_profile_swoosh;
                    break;
                case item_View_All_Unbound_Apps:    img = R.drawable.ic_profile_unbound_apps;
                    break;
                default: break;
                }
                ivh.setIconAndText(img, displayName, li);
            }
            else if (getItemViewType(position) == 1) {
                HeaderViewHolder hvh = (HeaderViewHolder)holder;
                hvh.setText(displayName);
            }
            else if (getItemViewType(position) == 2) {
                VerckViewHolder vvh = (VerckViewHolder)holder;
                vvh.setText();
            }
        }

        @Override
        public int getItemCount() {
            // Twelve rows: the banner, two headers, eight items and the version row.
            return ListItem.values().length;
        }

        // List item's view holder
        private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView iv;
            private TextView tv;
            private ListItem listItem;

            public ItemViewHolder(RelativeLayout rl) {
                super(rl);
                iv = (ImageView)rl.findViewById(R.id.iv);
                tv = (TextView)rl.findViewById(R.id.tv);
                rl.setOnClickListener(this);
            }

            public void setIconAndText(int icon, String text, ListItem li) {
                Resources res = getResources();
                iv.setImageDrawable(ResourcesCompat.getDrawable(res, icon, null));
                tv.setText(text);
                // Stored so onClick knows which action this recycled holder stands for.
                listItem = li;
            }

            @Override
            public void onClick(View v) {
                final Activity act = getActivity();
                UBAndroid app = (UBAndroid)act.getApplication();
                String url = null;

                // The three "Your" items open a web dialog on a different API path; the other five
                // hand their drawer type to the shared drawer tasks, together with the values
                // gathered in onCreateView.
                switch(listItem) {
                case item_Your_Account: {
                    // baseURL ends with a slash, so the path is joined without one.
                    url = baseURL + "apis/personal-data?ck=" + customerKey;
                    UBActivity.showWebDialog(act, url, null);
                    break;
                }
                case item_Your_Interests: {
                    url = baseURL + "apis/select-topics?ck=" + customerKey;
                    UBActivity.showWebDialog(act, url, null);
                    break;
                }
                case item_Your_Institution: {
                    url = baseURL + "apis/select-insts?ck=" + customerKey;
                    UBActivity.showWebDialog(act, url, null);
                    break;
                }
                // This next group is handled by the general app drawer tasks
                case item_Get_Support:    UBActivity.performGeneralAppDrawerTasks(app, act, NavDrawerItem.DrawerType.GET_SUPPORT, baseURL, appIdStr, platform, customerKey, null);
                    break;
                case item_Give_Feedback:    UBActivity.performGeneralAppDrawerTasks(app, act, NavDrawerItem.DrawerType.GIVE_FEEDBACK, baseURL, appIdStr, platform, customerKey, null);
                    break;
                case item_Rate_this_App:    UBActivity.performGeneralAppDrawerTasks(app, act, NavDrawerItem.DrawerType.RATE_THIS_APP, baseURL, appIdStr, platform, customerKey, null);
                    break;
                case item_Learn_About_Us:    UBActivity.performGeneralAppDrawerTasks(app, act, NavDrawerItem.DrawerType.ABOUT_US, baseURL, appIdStr, platform, customerKey, null);
                    break;
                case item_View_All_Unbound_Apps:    UBActivity.performGeneralAppDrawerTasks(app, act, NavDrawerItem.DrawerType.UNBOUND_APPS, baseURL, appIdStr, platform, customerKey, null);
                    break;
                default: break;
                }
            }
        }

        // List header view holder
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;

            public HeaderViewHolder(RelativeLayout rl) {
                super(rl);
                tv = (TextView)rl.findViewById(R.id.tv);
            }

            public void setText(String text) {
                tv.setText(text);
            }
        }

        // Version/customer key info
        private class VerckViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;

            public VerckViewHolder(RelativeLayout rl) {
                super(rl);
                tv = (TextView)rl.findViewById(R.id.tv);
            }

            public void setText() {
                Context ctx = getContext();
                // Produces "ver <build string>,  <customer key>", with two spaces after the comma.
                String msg = "ver " + UBActivity.getBuildString(ctx) + ",  " + PropsLoader.getProperties(ctx).getCustomerKey();
                tv.setText(msg);
            }
        }

        // Top banner
        private class TopBannerHolder extends RecyclerView.ViewHolder {
            public TopBannerHolder(RelativeLayout rl) {
                super(rl);
            }
        }
    }
}
