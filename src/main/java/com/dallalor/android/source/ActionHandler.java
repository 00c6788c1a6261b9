package com.dallalor.android.source;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Collections;
import java.util.List;

/**
 * Builds the intent for a button's action. Every intent carries the button's data as "url" and
 * its extra as "openExternal": "true" opens the URL in the browser, any other action opens the
 * in-app pages at that button's page.
 */
public class ActionHandler {
    private final Context context;

    public ActionHandler(Context context) {
        this.context = context;
    }

    public Intent getAction(ButtonSetup button, String label) {
        return getSingleIntent(button.getAction(), button.getTitle(), button.getData(), button.getExtra(),
                button.getContainer(), button.getAdZone(), label, false);
    }

    /**
     * A button without an action opens nothing and gets an intent without extras. A non-empty
     * label is sent to analytics as the event's label; newTask is for callers that may not be an
     * activity.
     */
    public Intent getSingleIntent(String action, String title, String data, String extra, String container, String adzone,
                                  String label, boolean newTask) {
        if (action.isEmpty()) {
            return new Intent();
        }

        Intent intent;
        if (extra.equals("true")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        } else {
            intent = new Intent(context, ScreenSlideActivity.class);
            // The page is the button with this data in its container; a button of no container
            // (a homescreen button) is looked for in every container.
            String pageContainer = container;
            int startPage = 0;
            List<String> containers = container.isEmpty() ? MainAppDelegate.getDataSource().getAllContainers() : Collections.singletonList(container);
            search:
            for (String candidate : containers) {
                List<ButtonSetup> buttons = MainAppDelegate.getDataSource().getButtonsForContainer(candidate);
                for (int i = 0; i < buttons.size(); i++) {
                    if (buttons.get(i).getData().equals(data)) {
                        pageContainer = candidate;
                        startPage = i;
                        break search;
                    }
                }
            }
            intent.putExtra("container", pageContainer);
            intent.putExtra("startPage", startPage);
            intent.putExtra("adzone", adzone);
        }
        intent.putExtra("url", data);
        intent.putExtra("openExternal", extra);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        if (!label.isEmpty()) {
            MainAppDelegate.getGaTracker().send(new HitBuilders.EventBuilder().setCategory(action).setAction(title).setLabel(label).build());
        }
        return intent;
    }
}
