/*
 * Builds a navigation view as an expandable list of containers, each holding the buttons the data
 * source returns for it, with a Home group added at the top in some cases. getView reads
 * containers and buttons from MainAppDelegate's data source and fills the items list, which both
 * the click listeners and NavListAdapter read; it then wraps the list in a LinearLayout. Clicks on
 * a child, or on a group with a single child, go to performBtnClick. That method starts a PDF
 * download, returns home, or launches the intent ActionHandler builds. DownloadFile downloads in
 * the background and reuses the notification builder and manager that performBtnClick stores in
 * fields, so those fields must be set before the task starts.
 */
package com.dallalor.android.source;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The object is itself an AnimatedExpandableListView, but getView builds and returns a separate
 * list inside a wrapper. Every path that casts the context to Activity requires an Activity as the
 * context.
 */
public class NavigationSlide extends AnimatedExpandableListView {

    /**
     * The list built by getView. The group click listener reads it to expand and collapse groups
     * with animation.
     */
    private AnimatedExpandableListView listView;
    private Context context;
    /**
     * One GroupItem per navigation group, in display order. getView passes this same list to
     * NavListAdapter, so the listeners and the adapter index the same positions.
     */
    private List<GroupItem> items;
    /**
     * Loaded in getView and read later by NavListAdapter.getGroupView, so getView must run before
     * any group row is drawn.
     */
    private SharedPreferences sharedPrefs;
    /**
     * Set only by performBtnClick on a PDF click and read by DownloadFile's callbacks. Every
     * update goes to notification id 0, so a second download replaces the first one's
     * notification.
     */
    private NotificationManager mNotifyManager;
    /**
     * Replaced on each PDF click. A task still running then updates the newest builder, not the
     * one it started with.
     */
    private NotificationCompat.Builder mBuilder;

    public NavigationSlide(Context _context) {
        super(_context);
        this.context = _context;
    }

    /**
     * Returns a wrapper holding a fresh list. currentContainer picks which group to select and
     * expand, and the value "home" changes both the Home-group rule and the initial expansion.
     */
    public LinearLayout getView(String currentContainer) {
        //init settings
        sharedPrefs = context.getSharedPreferences("GDM", Context.MODE_PRIVATE);

        LinearLayout wrapper = new LinearLayout(this.context);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrapper.setLayoutParams(layoutParams);

        items = new ArrayList<GroupItem>();


        // Each container becomes a group, and each of its buttons becomes a child. The loop finds
        // the group whose title equals currentContainer; if none matches, selectedItem stays 0.
        List<String> containers = MainAppDelegate.getDataSource().getAllContainers();
        int idx = 0;
        int selectedItem = 0;
        for (int i = 0; i < containers.size(); i++) {
            GroupItem item = new GroupItem();

            item.title = containers.get(i);

            if (containers.get(i).equals(currentContainer)) {
                selectedItem = i;
            }

            List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsForContainer(containers.get(i));

            for (int n = 0; n < buttons.size(); n++) {
                ChildItem child = new ChildItem();
                child.title = buttons.get(n).getTitle();
                child.data = buttons.get(n);

                item.items.add(child);
            }

            items.add(item);
            // After the loop idx equals containers.size(). It is compared with the stored count
            // below.
            idx++;
        }



        // container count changed since the last launch: restart the app
        if (idx != sharedPrefs.getInt("masterContainerCount", 0)) {
            Intent i = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
            if (i != null) {
                // CLEAR_TOP plus NEW_TASK start the launch activity from this context and drop any
                // activities stacked above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
            ((Activity) this.context).finish();
        }

        // append home if there was not home nav
        if (!currentContainer.equals("home") || items.size() < 1) {
            GroupItem homeItem = new GroupItem();
            homeItem.title = "Home";

            // The Home button has only an action, and every other field is set to an empty string.
            // Because its data has no ".pdf", performBtnClick sends it to the action_return_home
            // branch.
            ButtonSetup bS = new ButtonSetup();
            bS.setTitle("Home");
            bS.setAction("action_return_home");
            bS.setData("");
            bS.setExtra("");
            bS.setAdZone("");
            bS.setContainer("");

            ChildItem child = new ChildItem();
            child.title = "Home";
            child.data = bS;

            homeItem.items.add(child);

            items.add(0, homeItem);

            // Inserting Home at index 0 shifts every container group down by one, so container 2
            // becomes group 3. When currentContainer matched nothing, selectedItem goes from 0 to
            // 1, the first container, not Home; with no containers at all it stays on Home.
            if (items.size() > selectedItem + 1) {
                selectedItem++;
            }
        }



        NavListAdapter adapter = new NavListAdapter(this.context);
        adapter.setData(items);

        this.listView = new AnimatedExpandableListView(this.context);
        LinearLayout.LayoutParams listViewParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.listView.setLayoutParams(listViewParams);
        this.listView.setBackgroundColor(Color.WHITE);
        this.listView.setDivider(new ColorDrawable(Color.BLACK));
        this.listView.setDividerHeight(1);


        this.listView.setAdapter(adapter);

        // Every child tap runs that child's ButtonSetup. Returning false leaves any default
        // handling to the list.
        listView.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                performBtnClick(items.get(groupPosition).items.get(childPosition).data);
                return false;
            }
        });

        // Removes the built-in arrow. Groups draw their own indicator in
        // NavListAdapter.getGroupView.
        listView.setGroupIndicator(null);

        // With expandNavBar on, no group listener is set, and getGroupView expands each
        // multi-child group when it draws it. The block below runs only in collapsible mode.
        if (!sharedPrefs.getBoolean("expandNavBar", false)) {

            int openGroupNum = 0;
            // Worked case: currentContainer "sports" with containers [news, sports] gives
            // selectedItem 1. Home is inserted, so items is [Home, news, sports] and selectedItem
            // becomes 2. Group 2 is then opened if it holds at least two buttons. On "home"
            // nothing is expanded at start.
            if (items.size() != 1 || !currentContainer.equals("home")) {
                openGroupNum = selectedItem;
            }

            if (items.get(openGroupNum).items.size() > 1 && !currentContainer.equals("home")) {
                listView.expandGroup(openGroupNum);
            }

            this.listView.setOnGroupClickListener(new OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    // A group with one child acts as a direct link, since the header itself runs
                    // that child's button and never expands.
                    if (items.get(groupPosition).items.size() == 1) {

                        performBtnClick(items.get(groupPosition).items.get(0).data);

                    } else {

                        // The arrow drawables are looked up by name at run time. They are swapped
                        // on the tapped row's list_indicator view.
                        int expand = getResources().getIdentifier("ic_action_expand", "drawable", context.getPackageName());
                        int collapse = getResources().getIdentifier("ic_action_collapse", "drawable", context.getPackageName());

                        ImageView myImage = v.findViewById(R.id.list_indicator);

                        if (listView.isGroupExpanded(groupPosition)) {
                            listView.collapseGroupWithAnimation(groupPosition);
                            myImage.setImageDrawable(ContextCompat.getDrawable(context, expand));
                        } else {
                            listView.expandGroupWithAnimation(groupPosition);
                            myImage.setImageDrawable(ContextCompat.getDrawable(context, collapse));

                            // Gives accordion behaviour: opening one group collapses every other
                            // open group, so at most one multi-child group stays expanded from
                            // this path.
                            for (int i = 0; i < items.size(); i++) {
                                if (i != groupPosition) {
                                    if (listView.isGroupExpanded(i)) {
                                        listView.collapseGroupWithAnimation(i);
                                        if (items.get(i).items.size() > 1 ) {
                                            myImage.setImageDrawable(ContextCompat.getDrawable(context, expand));
                                        }
                                    }
                                }
                            }

                        }
                    }
                    // Returning true consumes the tap, so the list's own expand toggle does not
                    // run on top of the animated one.
                    return true;
                }
            }
            );
        }
        wrapper.addView(this.listView);

        return wrapper;
    }

    /**
     * Chooses one of three routes, tested in this order: data containing ".pdf" downloads,
     * action_return_home goes home, and anything else goes through ActionHandler. For a PDF the
     * method returns before the activity is finished or its menu closed.
     */
    public void performBtnClick(ButtonSetup currentButton) {

        if (currentButton.getData().contains(".pdf")) {

            // The file name shown is the last "/" segment of the data. For example, a path ending
            // "/docs/guide.pdf" shows "guide.pdf". DownloadFile uses the same split to name the
            // saved file.
            String[] pathParts = currentButton.getData().split("/");

            Toast.makeText(context, "Downloading " + pathParts[pathParts.length - 1] + "...", Toast.LENGTH_SHORT).show();

            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is built on channel id "ID". Its builder and manager are kept in
            // fields so DownloadFile can post progress and the final state under the same id 0.
            mBuilder = new NotificationCompat.Builder(context, "ID");
            mBuilder.setContentTitle("Downloading " + pathParts[pathParts.length - 1] + "...")
                    .setContentText("Download in progress")
                    .setSmallIcon(R.drawable.ic_launcher);


            mNotifyManager.notify(0, mBuilder.build());

            // The task holds this view only weakly. If the view is collected before a callback,
            // that callback skips its notification update.
            new DownloadFile(this).execute(currentButton.getData());

            return;
        }

        if (currentButton.getAction().equals("action_return_home")) {
            Intent h = new Intent(context, MainActivity.class);
            // CLEAR_TOP returns to an existing MainActivity in the task by clearing the activities
            // above it, instead of stacking another copy.
            h.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(h);
            return;
        }

        Intent action = new ActionHandler(this.context).getAction(currentButton, "");

        // When ActionHandler's intent has no extras, no activity is started here. When
        // openExternal is "true", the intent's "url" extra is opened with ACTION_VIEW instead of
        // the intent itself. Objects.equals also covers a missing or null value.
        Bundle bundle = action.getExtras();
        if (bundle != null) {
            if (bundle.containsKey("openExternal")) {
                if (Objects.equals(bundle.getString("openExternal"), "true")) {

                    String url = bundle.getString("url");

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    context.startActivity(browserIntent);
                } else {
                    context.startActivity(action);
                }

            } else {
                context.startActivity(action);
            }
        }

        Activity c = (Activity) this.context;

        // The class name is checked by suffix. Any activity other than MainActivity is finished
        // after navigating, while MainActivity stays and only closes its options menu.
        if (!c.getClass().getName().endsWith(".MainActivity")) {
            c.finish();
        } else {
            ((MainActivity) c).closeOptionsMenu();
        }
    }


    /**
     * Downloads the URL given first to execute into the public Downloads directory. It returns
     * true on success and false on an IOException, and onPostExecute shows the result.
     */
    static class DownloadFile extends AsyncTask<String, Integer, Boolean> {
        /**
         * Held weakly so a running download does not keep the view and its activity context alive.
         */
        private WeakReference<NavigationSlide> viewReference;

        DownloadFile(NavigationSlide view) {
            viewReference = new WeakReference<>(view);
        }

        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {


                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // The request is a plain GET with no body, and the response is read from the input
                // stream below.
                connection.setDoOutput(false);
                connection.connect();

                // getContentLength is -1 when the server sends no length. The progress check below
                // then never publishes a percentage.
                int fileLength = connection.getContentLength();

                String[] pathParts = sUrl[0].split("/");
                // The file is named after the last URL segment, and an existing file with that
                // name is overwritten.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + "/" + pathParts[pathParts.length - 1]);

                FileOutputStream fileOutput = new FileOutputStream(file);
                InputStream inputStream = connection.getInputStream();

                byte[] buffer = new byte[1024];
                int bufferLength;
                long total = 0;
                int count = 0;

                while ((bufferLength = inputStream.read(buffer)) != -1) {
                    total += bufferLength;
                    count++;
                    // Progress is published every 100 reads of at most 1024 bytes each, so up to
                    // about 100 KB arrive between updates and the notification is not rebuilt for
                    // every buffer. A server that sends no length (-1) gets no percentage.
                    if (count % 100 == 0 && fileLength > 0) {
                        // The product is taken in long before dividing, so large files do not
                        // overflow. Worked case: a fileLength of 1,000,000 after 100 full reads
                        // gives 102,400 * 100 / 1,000,000 = 10 percent.
                        int percentageComplete = (int) ((total * 100) / fileLength);

                        publishProgress(percentageComplete);
                    }

                    fileOutput.write(buffer, 0, bufferLength);
                }

                // The streams are closed only on the normal path. If an IOException is thrown
                // mid-copy, the catch returns false without closing them.
                fileOutput.close();
                inputStream.close();


                // A view that is gone by now has no notification left to update.
                NavigationSlide view = viewReference.get();
                if (view == null) {
                    return true;
                }

                // The viewer reads the file through the app's file provider, as a file:// URI may
                // not leave the app.
                Uri uri = FileProvider.getUriForFile(view.context, view.context.getPackageName() + ".fileprovider", file);

                // On success the notification opens the saved file as application/pdf.
                // FLAG_GRANT_READ_URI_PERMISSION lets the receiving viewer read the provider URI.
                Intent j = new Intent(Intent.ACTION_VIEW);
                j.setDataAndType(uri, "application/pdf");
                j.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions. Request
                // code 0 means each download's intent updates the same slot.
                PendingIntent pending = PendingIntent.getActivity(view.context, 0, j, PendingIntent.FLAG_IMMUTABLE);
                // This content intent is only set on success. On failure the final notification
                // keeps whatever intent the builder already had.
                view.mBuilder.setContentIntent(pending);

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Called when there is any update.
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress is published from the background thread but delivered here on the UI
            // thread, so the notification can be rebuilt directly.
            NavigationSlide view = viewReference.get();
            if (view == null) {
                return;
            }
            // Setting progress percentage
            view.mBuilder.setProgress(100, progress[0], false);
            view.mNotifyManager.notify(0, view.mBuilder.build());

        }

        // Called when the download has finished; updates the notification with the result.
        @Override
        protected void onPostExecute(Boolean success) {
            NavigationSlide view = viewReference.get();
            if (view == null) {
                return;
            }

            if (success) {
                // setProgress(0, 0, false) removes the progress bar in both outcomes, leaving only
                // the result text.
                view.mBuilder.setContentText("Download complete")
                        .setProgress(0, 0, false);
            } else {
                view.mBuilder.setContentText("Error downloading file")
                        .setProgress(0, 0, false);
            }

            Notification notification = view.mBuilder.build();
            // These flags replace the built notification's flags. Auto-cancel dismisses it when
            // tapped, and only-alert-once keeps this update from sounding again.
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONLY_ALERT_ONCE;

            view.mNotifyManager.notify(0, notification);
        }
    }


    /**
     * One clickable row. data is the ButtonSetup passed to performBtnClick.
     */
    private static class ChildItem {
        String title;
        ButtonSetup data;
    }


    /**
     * One group header with its rows. Groups with exactly one row act as direct links, both in the
     * group listener and in getGroupView's icon choice.
     */
    private static class GroupItem {
        String title;
        List<ChildItem> items = new ArrayList<ChildItem>();
    }


    /**
     * A non-static inner class, so getResources and context refer to the enclosing
     * NavigationSlide. Positions double as ids.
     */
    private class NavListAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        private LayoutInflater inflater;

        private List<GroupItem> items;


        /**
         * Builds the inflater from the given context. setData must be called before the list
         * queries counts, and getView does so right after construction.
         */
        NavListAdapter(Context localContext) {
            inflater = LayoutInflater.from(localContext);
        }

        public void setData(List<GroupItem> items) {
            this.items = items;
        }


        public ChildItem getChild(int groupPosition, int childPosition) {
            return items.get(groupPosition).items.get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses recycled rows through the ChildHolder kept in the view's tag. The icon is set
         * back to VISIBLE first, because a recycled row may have been hidden by an earlier unknown
         * action.
         */
        @Override
        public View getRealChildView(final int groupPosition, final int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {

            ChildItem item = getChild(groupPosition, childPosition);

            int icon_type = 0; //unknown actions get -1, which hides the icon


            ChildHolder childHolder;

            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.navigation_list_item, parent, false);
                childHolder.title = convertView.findViewById(R.id.textTitle);
                childHolder.icon = convertView.findViewById(R.id.itemIcon);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            childHolder.title.setText(item.title);

            childHolder.icon.setVisibility(View.VISIBLE);


            // Two steps: the action string maps to an icon number, then the number picks a
            // drawable by name. Unknown actions get -1 and fall through to hiding the icon.
            // getGroupView repeats the same mapping for single-child groups.
            switch (item.data.getAction()) {
                case "action_hourly_forecast":
                case "action_daily_forecast":
                case "action_weather_currents_only":
                case "action_weather_currents":
                    icon_type = 4;
                    break;
                case "action_community_today":
                case "action_community_calendar":
                    icon_type = 5;
                    break;
                case "action_recipes":
                    icon_type = 6;
                    break;
                case "action_sports_list":
                    icon_type = 7;
                    break;
                case "action_headlines":
                case "action_pwa_headlines":
                    icon_type = 12;
                    break;
                case "action_weather_radar":
                    icon_type = 9;
                    break;
                case "action_live_stream":
                    icon_type = 11;
                    break;
                case "action_get_url":
                    icon_type = 10;
                    break;
                case "action_get_map":
                    icon_type = 8;
                    break;
                case "action_video_gallery":
                case "action_vod_player":
                    icon_type = 1;
                    break;
                case "action_image_gallery":
                case "action_image_gallery_full":
                case "action_slide_show":
                    icon_type = 3;
                    break;
                default:
                    icon_type = -1;
                    break;
            }

            // Numbers 1 and 0 share the video icon, and 2 is never assigned. Any number without a
            // case hides the icon.
            switch (icon_type) {
                case 1:
                case 0:
                    int vicon = getResources().getIdentifier("ic_icon_video", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, vicon));
                    break;
                case 3:
                    int gicon = getResources().getIdentifier("ic_icon_imagegallery", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, gicon));
                    break;
                case 4:
                    int ticon = getResources().getIdentifier("ic_icon_weather", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, ticon));
                    break;
                case 12:
                    int nicon = getResources().getIdentifier("ic_icon_news", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, nicon));
                    break;
                case 6:
                    int ricon = getResources().getIdentifier("ic_icon_recipes", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, ricon));
                    break;
                case 5:
                    int cicon = getResources().getIdentifier("ic_icon_calendar", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, cicon));
                    break;
                case 7:
                    int sicon = getResources().getIdentifier("ic_icon_sportsscores", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, sicon));
                    break;
                case 9:
                    int picon = getResources().getIdentifier("ic_icon_radar", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, picon));
                    break;
                case 8:
                    int micon = getResources().getIdentifier("ic_icon_maps", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, micon));
                    break;
                case 10:
                    int eicon = getResources().getIdentifier("ic_icon_externalsource", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, eicon));
                    break;
                case 11:
                    int aicon = getResources().getIdentifier("ic_icon_livestream", "drawable", context.getPackageName());
                    childHolder.icon.setImageDrawable(ContextCompat.getDrawable(context, aicon));
                    break;
                default:
                    childHolder.icon.setVisibility(View.GONE);
                    break;
            }

            return convertView;
        }


        /**
         * The animated adapter uses this count in place of the usual getChildrenCount.
         */
        public int getRealChildrenCount(int groupPosition) {
            return items.get(groupPosition).items.size();
        }


        public GroupItem getGroup(int groupPosition) {
            return items.get(groupPosition);
        }


        public int getGroupCount() {
            return items.size();
        }


        public long getGroupId(int groupPosition) {
            return groupPosition;
        }


        /**
         * Draws the group header in three modes. A single child shows its action icon in the
         * indicator slot. With expandNavBar on, the indicator is hidden and the group expanded.
         * Otherwise the row shows an expand or collapse arrow that matches isExpanded.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupItem item = getGroup(groupPosition);

            View cv = convertView;

            int icon_type = 0; //unknown actions get -1, which hides the icon

            GroupHolder holder;

            if (convertView == null) {
                holder = new GroupHolder();
                cv = inflater.inflate(R.layout.navigation_list_group_item, parent, false);
                holder.title = cv.findViewById(R.id.textTitle);
                holder.indicator = cv.findViewById(R.id.list_indicator);
                cv.setTag(holder);
            } else {
                holder = (GroupHolder) cv.getTag();
            }


            holder.title.setText(item.title);
            if (item.items.size() == 1) {
                // The indicator is set visible before the icon switch, because a recycled header
                // may have been hidden by the expandNavBar branch or an unknown action.
                holder.indicator.setVisibility(View.VISIBLE);

                switch (item.items.get(0).data.getAction()) {
                    case "action_hourly_forecast":
                    case "action_daily_forecast":
                    case "action_weather_currents_only":
                    case "action_weather_currents":
                        icon_type = 4;
                        break;
                    case "action_community_today":
                    case "action_community_calendar":
                        icon_type = 5;
                        break;
                    case "action_recipes":
                        icon_type = 6;
                        break;
                    case "action_sports_list":
                        icon_type = 7;
                        break;
                    case "action_headlines":
                    case "action_pwa_headlines":
                        icon_type = 12;
                        break;
                    case "action_weather_radar":
                        icon_type = 9;
                        break;
                    case "action_live_stream":
                        icon_type = 11;
                        break;
                    case "action_get_url":
                        icon_type = 10;
                        break;
                    case "action_get_map":
                        icon_type = 8;
                        break;
                    case "action_video_gallery":
                    case "action_vod_player":
                        icon_type = 1;
                        break;
                    case "action_image_gallery":
                    case "action_image_gallery_full":
                    case "action_slide_show":
                        icon_type = 3;
                        break;
                    default:
                        icon_type = -1;
                        break;
                }

                switch (icon_type) {
                    case 1:
                    case 0:
                        int vicon = getResources().getIdentifier("ic_icon_video", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, vicon));
                        break;
                    case 3:
                        int gicon = getResources().getIdentifier("ic_icon_imagegallery", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, gicon));
                        break;
                    case 4:
                        int ticon = getResources().getIdentifier("ic_icon_weather", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, ticon));
                        break;
                    case 12:
                        int nicon = getResources().getIdentifier("ic_icon_news", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, nicon));
                        break;
                    case 6:
                        int ricon = getResources().getIdentifier("ic_icon_recipes", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, ricon));
                        break;
                    case 5:
                        int cicon = getResources().getIdentifier("ic_icon_calendar", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, cicon));
                        break;
                    case 7:
                        int sicon = getResources().getIdentifier("ic_icon_sportsscores", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, sicon));
                        break;
                    case 9:
                        int picon = getResources().getIdentifier("ic_icon_radar", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, picon));
                        break;
                    case 8:
                        int micon = getResources().getIdentifier("ic_icon_maps", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, micon));
                        break;
                    case 10:
                        int eicon = getResources().getIdentifier("ic_icon_externalsource", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, eicon));
                        break;
                    case 11:
                        int aicon = getResources().getIdentifier("ic_icon_livestream", "drawable", context.getPackageName());
                        holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, aicon));
                        break;
                    default:
                        holder.indicator.setVisibility(View.GONE);
                        break;
                }


            } else if (sharedPrefs.getBoolean("expandNavBar", false)) {
                holder.indicator.setVisibility(View.GONE); //hide the images

                ((AnimatedExpandableListView) parent).expandGroup(groupPosition);

            } else {

                holder.indicator.setVisibility(View.VISIBLE);


                int expand = getResources().getIdentifier("ic_action_expand", "drawable", context.getPackageName());
                int collapse = getResources().getIdentifier("ic_action_collapse", "drawable", context.getPackageName());


                // The arrow reflects the state the list passes in. That state is separate from the
                // image the group click listener sets on the tapped row.
                if (isExpanded) {
                    holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, collapse));
                } else {
                    holder.indicator.setImageDrawable(ContextCompat.getDrawable(context, expand));
                }
            }


            return cv;
        }


        /**
         * Ids are positions, so they stay stable only while the items list is not reordered after
         * setData.
         */
        public boolean hasStableIds() {
            return true;
        }


        /**
         * Every child row is selectable, which lets the child click listener fire for every
         * button.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Cached views of a group header, kept in the row's tag so recycled headers skip findViewById.
     */
    private static class GroupHolder {
        TextView title;
        ImageView indicator;
    }

    /**
     * Cached views of a child row, kept in the row's tag so recycled rows skip findViewById.
     */
    private static class ChildHolder {
        TextView title;
        ImageView icon;
    }
}
