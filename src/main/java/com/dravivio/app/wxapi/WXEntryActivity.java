/*
 * Concrete callback activity inheriting all behavior from AbsWXCallbackActivity.
 */
package com.dravivio.app.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public final class WXEntryActivity extends AbsWXCallbackActivity {
}
