package com.zaltero.mobile.pdf.pro.wxapi;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 *描述: 微信回调界面
 */
public class WXEntryActivity extends WXCallbackActivity {

}
