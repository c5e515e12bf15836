/*
 * Application entry class whose onCreate only defers to DCloudApplication startup.
 */
package com.dravivio.android;

import io.dcloud.application.DCloudApplication;

public final class QmgsApplication extends DCloudApplication {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
