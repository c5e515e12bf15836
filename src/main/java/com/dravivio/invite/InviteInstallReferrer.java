/*
 * Looks up this app's install referrer on a worker thread and always delivers the outcome to the
 * callback on the main thread. For AppGallery installs it queries AppGallery's content provider,
 * passing the package name as a selection argument, and readRow extracts the value.
 */
package com.dravivio.invite;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.webkit.ValueCallback;

public final class InviteInstallReferrer {

    private static final String APP_GALLERY = "com.huawei.appmarket";
    private static final String ATTRIBUTION =
        "content://com.huawei.appmarket.commondata/item/5";
    private static final String UNAVAILABLE = "unavailable";
    private static final int REFERRER_COLUMN = 5;

    private InviteInstallReferrer() {}

    public static void read(Context context, ValueCallback<String> callback) {
        // Only the application context is captured by the thread, not the caller's context.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            String value = UNAVAILABLE;
            try {
                final String packageName = app.getPackageName();
                // Only AppGallery installs are looked up; any other installer yields null.
                if (!APP_GALLERY.equals(
                        app.getPackageManager().getInstallerPackageName(packageName))) {
                    value = null;
                } else {
                    final Uri uri = Uri.parse(ATTRIBUTION);
                    try (final ContentProviderClient client = app.getContentResolver()
                        .acquireUnstableContentProviderClient(uri)) {
                        // A null client means the provider is absent; value then stays
                        // unavailable.
                        if (client != null) {
                            try (final Cursor cursor = client.query(
                                    uri, null, null, new String[] {packageName}, null)) {
                                value = readRow(cursor);
                            }
                        }
                    }
                }
            } catch (final RemoteException | RuntimeException ignored) {
                value = UNAVAILABLE;
            }
            final String result = value;
            // Failures are posted the same way, so the callback runs exactly once.
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(result));
        }, "invite-install-referrer").start();
    }

    static String readRow(Cursor cursor) {
        // An absent or empty result means no record for this package and is reported as null,
        // distinct from unavailable.
        if (cursor == null || cursor.getCount() == 0) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            return UNAVAILABLE;
        }
        // With five or fewer columns index 5 does not exist, so unavailable is returned; a stored
        // null passes through as null.
        return cursor.getColumnCount() > REFERRER_COLUMN
            ? cursor.getString(REFERRER_COLUMN) : UNAVAILABLE;
    }
}
