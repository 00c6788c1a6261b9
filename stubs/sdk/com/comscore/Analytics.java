// Stand-in for comScore's Analytics (the SDK is not served here): keeps the publisher
// configurations and the start it is given, and sends nothing.
package com.comscore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class Analytics {
    private static final Configuration configuration = new Configuration();
    private static Context startedWith;

    private Analytics() {
    }

    public static Configuration getConfiguration() {
        return configuration;
    }

    public static void start(Context context) {
        startedWith = context;
    }

    public static boolean isStarted() {
        return startedWith != null;
    }

    public static final class Configuration {
        private final List<PublisherConfiguration> clients = new ArrayList<>();
        private int usagePropertiesAutoUpdateMode;

        public void addClient(PublisherConfiguration client) {
            clients.add(client);
        }

        public List<PublisherConfiguration> getPublisherConfigurations() {
            return clients;
        }

        public void setUsagePropertiesAutoUpdateMode(int mode) {
            usagePropertiesAutoUpdateMode = mode;
        }
    }
}
