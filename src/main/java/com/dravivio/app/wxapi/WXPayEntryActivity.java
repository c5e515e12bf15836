/*
 * Concrete payment callback activity inheriting everything from AbsWXPayCallbackActivity.
 */
package com.dravivio.app.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public final class WXPayEntryActivity extends AbsWXPayCallbackActivity {
}
