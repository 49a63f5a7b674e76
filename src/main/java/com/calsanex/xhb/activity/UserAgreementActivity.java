/*
 * Displays one of three HTML pages in a WebView, chosen by the "userAgreementFlag" extra ("1", "2"
 * or "3"), and sets the header text to match. The WebViewClient shows the progress bar when a page
 * starts and hides it when the page finishes. The WebChromeClient feeds load progress into the bar
 * and turns JavaScript alerts into native dialogs. The back key steps back through WebView history
 * before leaving, and onDestroy clears, detaches and destroys the WebView.
 */
package com.calsanex.xhb.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calsanex.xhb.R;
import com.calsanex.xhb.base.BaseActivity;
import com.calsanex.xhb.util.HttpUtils;

public class UserAgreementActivity extends BaseActivity implements View.OnClickListener {

    private ImageView mIvUserAgreementBack;
    private TextView mTvUserAgreementDetermine;
    private TextView mTv5;


    private ProgressBar progressBar;// 网页加载时的进度条
    private WebView webView;// 用于承载网页内容

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        // Any value other than the three handled below loads no page and leaves the header text
        // unchanged.
        String userAgreementFlag = getIntent().getStringExtra("userAgreementFlag");
        initView();
        // Looked up after setContentView. initView must already have run, because mTv5 is written
        // as soon as the flag picks a page.
        progressBar = findViewById(R.id.progressbar);
        webView = findViewById(R.id.webview);
        if (userAgreementFlag.equals("1")) {
            //传的是1的话，头显示  《用户协议》
            mTv5.setText("用户协议");
            //设置需要打开的网址
            webView.loadUrl(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/user_agreement.html");

        } else if (userAgreementFlag.equals("2")) {
            //传的是2的话，头显示  《隐私政策》
            mTv5.setText("隐私政策");
            webView.loadUrl(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/privacy_policy.html");

        } else if (userAgreementFlag.equals("3")) {
            //传的是3的话，头显示  《特别声明》
            mTv5.setText("特别声明");
            webView.loadUrl(HttpUtils.TEST_URL + "/aiyoule_wx_fanli/xhb/instructions.html");

        }

        // Exposes this activity to page scripts as window.android. On API 17 and later, getClient
        // is the only method a page can call, because it is the only one annotated.
        webView.addJavascriptInterface(this, "android");//实现html调用java层  注意：@JavascriptInterface 这个注解必须要添加,否则不执行
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);//支持js
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);//不要缓存
        settings.setSupportZoom(true);//支持缩放
        settings.setBuiltInZoomControls(true);//显示缩放控件
    }

    /**
     * Both clients are created with the activity, before onCreate runs. They read progressBar only
     * when the WebView calls back, and by then onCreate has assigned it.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i("webview", "拦截url:" + url);
            // One fixed address is refused with a toast, and returning true stops the WebView from
            // loading it. Every other URL goes to the default, which lets the WebView load it
            // itself.
            if (url.equals("http://www.google.com/")) {
                Toast.makeText(UserAgreementActivity.this, "国内不能访问google,拦截该url", Toast.LENGTH_LONG).show();
                return true;//表示我已经处理过了
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Log.e("webview", "网页标题:" + title);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message).setPositiveButton("确定", null);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();//显示对话框
            // Confirming right after show() lets the page script continue at once, without waiting
            // for the user to tap the button. Returning true suppresses the WebView's own alert.
            result.confirm();//处理结果为确定状态同时唤醒WebCore线程
            return true;
        }
    };

    private void initView() {
        mIvUserAgreementBack = findViewById(R.id.iv_user_agreement_back);
        mTvUserAgreementDetermine = findViewById(R.id.tv_user_agreement_determine);
        mTv5 = findViewById(R.id.tv5);
        mIvUserAgreementBack.setOnClickListener(this);
        mTvUserAgreementDetermine.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_user_agreement_back: //点击返回，退出当前窗口
                finish();
                break;
            case R.id.tv_user_agreement_determine: //点击确定，关闭当前窗口
                finish();
                break;
        }
    }

    //点击返回上一页面而不是退出浏览器
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e("webview", "是否有上一个页面:" + webView.canGoBack());
        // Only the back key is consumed here, and only when the WebView has history. Other keys,
        // or back on the first page, go to the default handling.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @JavascriptInterface//必须要添加这个注解，html才能调用这个方法
    public void getClient(String str) {
        // Only logs the string passed from the page. It is called on a WebView background thread,
        // not the UI thread.
        Log.e("webview", "html调用客户端:" + str);
    }


    @Override
    protected void onDestroy() {
        // The WebView is emptied and its history cleared, then it is removed from its parent
        // layout before destroy(). super.onDestroy runs after all of this, and nulling the field
        // drops the activity's reference to the WebView.
        if (webView != null) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
