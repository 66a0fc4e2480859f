/*
 * Builds the navigation drawer of the hosting MainActivity and keeps track of which row is
 * highlighted. The constructor fills a six-entry list, binds it through CustomDrawerAdapter and
 * installs two listeners that share lastSelectedView and newSelectedView. A click picks the new
 * row only when the map fragment accepts the page, and the next drawer slide moves the highlight
 * from the old row to the new one.
 */
package com.elsario.drawer;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elsario.MainActivity;
import com.elsario.amaliadart.R;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class TheDrawer {

    Context localContext;
    public DrawerLayout drawer;
    public ListView mDrawerList;
    List<DrawerItem> dataList;
    private CustomDrawerAdapter mAdapter;
    private MainActivity mainActivity;
    /**
     * lastSelectedView is the row painted as selected and newSelectedView is the row to paint on
     * the next slide; both stay null until the drawer first moves.
     */
    public View lastSelectedView, newSelectedView;

    public TheDrawer(Context context) {

        localContext = context;
        mainActivity = (MainActivity) localContext;
        mDrawerList = (ListView) mainActivity.findViewById(R.id.navList);
        addDrawerItems();
    }

    private void addDrawerItems() {

        // This order fixes the row positions; the default highlight uses child index 1, the second
        // row, which is Map.
        dataList = new ArrayList<DrawerItem>();
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_profile), R.drawable.dr_profile));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_map), R.drawable.dr_map));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_history), R.drawable.dr_history));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_info), R.drawable.dr_info));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_help), R.drawable.dr_help));
        dataList.add(new DrawerItem(localContext.getString(R.string.sidebar_exit), R.drawable.dr_exit));
        mAdapter = new CustomDrawerAdapter(localContext, R.layout.custom_drawer_item, dataList);
        drawer = (DrawerLayout) mainActivity.findViewById(R.id.drawer_layout);
        mDrawerList.setAdapter(mAdapter);
        setItemClickListener(drawer);
        setDrawerOpenCloseListener(drawer);
    }

    private void setItemClickListener(final DrawerLayout drawer) {

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the row that is already highlighted does nothing, not even closing the
                // drawer.
                if (lastSelectedView != view) {

                    // Rows are matched by display text rather than position, and the first
                    // matching branch wins.
                    String clickedItem = dataList.get(position).itemName;

                    if (clickedItem.equals(localContext.getString(R.string.sidebar_profile))) {

                        // When loadOnWebview returns false, the old highlight is kept. For
                        // example, a successful History load while Map is shown sets
                        // newSelectedView to the History row.
                        newSelectedView = (!(mainActivity.mapFragment.loadOnWebview("profile"))) ? lastSelectedView : view;

                    } else if (clickedItem.equals(localContext.getString(R.string.sidebar_map))) {

                        newSelectedView = (!(mainActivity.mapFragment.loadOnWebview("map"))) ? lastSelectedView : view;

                    } else if (clickedItem.equals(localContext.getString(R.string.sidebar_history))) {

                        newSelectedView = (!(mainActivity.mapFragment.loadOnWebview("history"))) ? lastSelectedView : view;

                    } else if (clickedItem.equals(localContext.getString(R.string.sidebar_info))) {

                        newSelectedView = (!(mainActivity.mapFragment.loadOnWebview("info"))) ? lastSelectedView : view;

                    } else if (clickedItem.equals(localContext.getString(R.string.sidebar_help))) {

                        newSelectedView = (!(mainActivity.mapFragment.loadOnWebview("help"))) ? lastSelectedView : view;

                    } else if (clickedItem.equals(localContext.getString(R.string.sidebar_exit))) {

                        // Exit leaves the selection unchanged and hands over to the activity's
                        // exit alert.
                        mainActivity.useExitAlert();
                    }
                    drawer.closeDrawers();
                }
            }
        });
    }

    private void setDrawerOpenCloseListener(DrawerLayout drawer) {

        // Without a drawer_layout view, no slide listener is attached and highlights are never
        // painted.
        if (drawer != null) {

            drawer.setDrawerListener(new DrawerLayout.DrawerListener() {

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                    // onDrawerSlide fires repeatedly while the drawer moves; on the first slide
                    // with nothing chosen, the second visible child becomes both the old and the
                    // new selection and gets the highlight.
                    if (newSelectedView == null) {

                        lastSelectedView = mDrawerList.getChildAt(1);
                        newSelectedView = mDrawerList.getChildAt(1);
                        lastSelectedView.setBackgroundResource(R.color.almost_transparent_color);

                    } else {

                        // This path is reached when a click chose a row before any slide had set
                        // lastSelectedView; the second visible row is then taken as the row to
                        // clear.
                        if (lastSelectedView == null) {

                            lastSelectedView = mDrawerList.getChildAt(1);
                        }

                        lastSelectedView.setBackgroundResource(R.color.transparent_color);
                        newSelectedView.setBackgroundResource(R.color.almost_transparent_color);
                        lastSelectedView = newSelectedView;
                    }
                }

                @Override
                public void onDrawerOpened(View drawerView) {

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });
        }
    }
}
