/*
 * Hosts one web-view fragment per tab under a bottom navigation bar, with the tabs taken from the
 * shared SettingsData in ApiHelper. onCreate chooses user or visitor tabs by whether a user id is
 * stored. updateTabs then rebuilds the menu, icons and fragment list so that the menu item id, tab
 * index and fragment index match. Selecting a tab shows its fragment and hides the rest, while
 * reselecting the visible tab reloads its link. Notification intents go to the first fragment and
 * the back key goes to the selected one.
 */
package com.brisanix.oneday.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;

import com.brisanix.oneday.R;
import com.brisanix.oneday.data.TabData;
import com.brisanix.oneday.domain.ApiHelper;
import com.brisanix.oneday.domain.DataManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class MyTabsActivity extends AppCompatActivity {
    /**
     * Extra key that onNewIntent checks for a URL to open in the first tab.
     */
    public static String ARG_NOTIFICATION_URL = "NotificationUrl";

    private DataManager dataManager;

    private BottomNavigationView navigation;

    /**
     * Cleared in onDestroy, which releases every pending icon load.
     */
    private List<Target> targets = new ArrayList<>();
    /**
     * Compared by identity in updateTabs, so a different list object triggers a rebuild even when
     * its contents are equal.
     */
    private List<TabData> tabs = new ArrayList<>();
    /**
     * Parallel to tabs: fragments.get(i) shows tabs.get(i).link and answers to menu item id i.
     */
    private List<Fragment> fragments = new ArrayList<>();

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Item ids equal the tab index, so an id past the fragment list returns false and the
            // item is not selected.
            if(item.getItemId() < fragments.size()){
                loadFragment(item.getItemId());
                return true;
            }

            return false;
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tabs);

        // Before Lollipop, WebView cookies sync through CookieSyncManager, which has to be created
        // here before onResume and onPause call getInstance.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(this);
        }

        navigation = findViewById(R.id.navigation);

        dataManager = new DataManager(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // With null settings the toolbar keeps its layout title and stays visible, and no tabs are
        // built.
        if(ApiHelper.instance.settings != null){
            toolbar.setTitle(ApiHelper.instance.settings.getPageTitle());
        }

        if(ApiHelper.instance.settings != null && !ApiHelper.instance.settings.use_native_toolbar){
            toolbar.setVisibility(View.GONE);
        }

        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED);

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        if (ApiHelper.instance.settings != null){
            // A stored user id of 0, the DataManager default, means no user, so the visitor tabs
            // are shown.
            if (dataManager.getUserId() == 0) updateTabs(false);
            else updateTabs(true);
        }

    }

    /**
     * Rebuilds the menu and fragments only when the chosen list is a different object. The first
     * call always rebuilds because tabs starts as a new empty list. A null list leaves an empty
     * menu. The fragments of the old list, or those restored after a recreation, are removed.
     */
    public void updateTabs(boolean isLoggedIn) {
        // Dereferences settings directly, so callers must check it for null first, as onCreate
        // does.
        List<TabData> newTabs = isLoggedIn ? ApiHelper.instance.settings.user_tabs : ApiHelper.instance.settings.visitor_tabs;
        if(newTabs == tabs){
            return;
        }else{
            tabs = newTabs;
        }


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            ft.remove(fragment);
        }
        ft.commit();
        fragments.clear();
        navigation.getMenu().clear();
        if(tabs != null){
            for(int i = 0; i < tabs.size(); i++){
                // Item id i with order 0 keeps each id equal to its tab index; the title is null
                // because only icons are shown.
                navigation.getMenu().add(0, i, 0, null);
                loadImage(i);
                BottomNavigationMenuView menuView = (BottomNavigationMenuView) navigation.getChildAt(0);
                View menuItemView = menuView.getChildAt(i);
                ImageView imageView = menuItemView.findViewById(R.id.icon);
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Converts 24dp to pixels for the icon size; for example, it gives 48 px at
                // density 2.0.
                params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
                params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);
                imageView.setLayoutParams(params);

                fragments.add(MyWebViewFragment.newInstance(tabs.get(i).link));
            }
        }
        if(navigation.getMenu().size() > 0){
            // Calls the listener directly to load the first fragment, because adding menu items
            // does not fire a selection.
            mOnNavigationItemSelectedListener.onNavigationItemSelected(navigation.getMenu().getItem(0));
        }
    }

    /**
     * Starts an asynchronous Picasso load of the tab's icon URL. The menu item is captured now, so
     * the bitmap lands on the item at this index when it arrives. A failed load leaves the item
     * without an icon.
     */
    private void loadImage(final int index) {
        final MenuItem navigationMenuItem = navigation.getMenu().getItem(index);

        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d("DEBUG", "onBitmapLoaded");
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                navigationMenuItem.setIcon(drawable);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                Log.d("DEBUG", "onBitmapFailed");
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d("DEBUG", "onPrepareLoad");
            }
        };
        // Keep a strong reference so Picasso's weakly held target is not collected
        targets.add(target);

        Picasso.with(this)
                .load(tabs.get(index).icon)
                .into(target);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Switches to the first tab, then opens the notification URL there. Without tabs the URL
        // is dropped.
        if(intent.getExtras() != null && intent.getExtras().containsKey(ARG_NOTIFICATION_URL) && !fragments.isEmpty()){
            navigation.setSelectedItemId(navigation.getMenu().getItem(0).getItemId());
            MyWebViewFragment myWebViewFragment = (MyWebViewFragment) fragments.get(0);
            myWebViewFragment.loadNewUrl(intent.getExtras().getString(ARG_NOTIFICATION_URL));
        }
    }

    /**
     * Builds one transaction over all fragments. The fragment at position is added on first use or
     * otherwise shown, and every other added fragment is hidden, so each tab's web view keeps its
     * page. If the chosen fragment is already visible, its tab link loads again; for example,
     * tapping tab 1 while on tab 1 returns it to its start page.
     */
    private void loadFragment(int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if(fragments != null){
            for(int i = 0; i < fragments.size(); i++){
                if(i == position){
                    if(fragments.get(i).isAdded()){
                        if(fragments.get(i).isVisible()){
                            MyWebViewFragment myWebViewFragment = (MyWebViewFragment) fragments.get(i);
                            myWebViewFragment.loadNewUrl(tabs.get(i).link);
                        }else {
                            ft.show(fragments.get(i));
                        }
                    }else {
                        ft.add(R.id.frame_container, fragments.get(i));
                    }
                }else{
                    if(fragments.get(i).isAdded()){
                        ft.hide(fragments.get(i));
                    }
                }
            }
        }

        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs cookies only while the activity is in the foreground on pre-Lollipop devices;
        // onPause stops the sync.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance().startSync();

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(MyTabsActivity.class.getSimpleName(), "Clear all targets. " + targets.size());
        // Drops the strong references so that pending Picasso targets can be collected along with
        // the activity.
        targets.clear();
    }

    @Override
    public void onBackPressed() {
        // The selected item id is the tab index. The fragment handles back first, and the
        // activity's default runs only when it returns false or there are no tabs.
        if(fragments.isEmpty()){
            super.onBackPressed();
            return;
        }
        MyWebViewFragment myWebViewFragment = (MyWebViewFragment) fragments.get(navigation.getSelectedItemId());
        if(!myWebViewFragment.onBackPressed()){
            super.onBackPressed();
        }
    }
}
