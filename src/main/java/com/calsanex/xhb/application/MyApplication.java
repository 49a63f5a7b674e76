/*
 * Application entry point that, at process start, installs MultiDex, initialises SpUtil storage,
 * creates and registers the WeChat API object and initialises Umeng statistics. The WeChat object
 * is kept in a static field that PayUtils reads through getWxapi when it starts a WeChat payment,
 * so it is null until onCreate has run.
 */
package com.calsanex.xhb.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.calsanex.xhb.util.SpUtil;

public class MyApplication extends Application {

    public static IWXAPI wxapi;

    public static IWXAPI getWxapi() {
        return wxapi;
    }

    public static void setWxapi(IWXAPI wxapi) {
        MyApplication.wxapi = wxapi;
    }
    public static final String APP_ID = "YOUR_WX_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        SpUtil.getInstance().init(this);
        regToWx();
        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");    //初始化友盟统计SDK，设备类型为手机
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes from secondary dex files can load
        // by the time onCreate touches the SDKs.
        MultiDex.install(this);
    }

    private void regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxapi = WXAPIFactory.createWXAPI(getApplicationContext(), APP_ID, true);
        wxapi.registerApp(APP_ID);
    }

}
