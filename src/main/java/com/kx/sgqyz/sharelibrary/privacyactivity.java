/*
 * Gates the start of the game behind a privacy-consent screen. onCreate hides the consent layout,
 * sets up an embedded WebView for reading the policy pages, then calls getprivacyUrl, which checks
 * connectivity and fetches an XML server list on a background thread. The parser takes the notice,
 * privacy and privacy_version values out of the sdkconfig element and folds its other children
 * into taglist, then showprivacyview runs on the UI thread. A user who already accepted the same
 * privacy_version goes straight to the game, and taglist is passed along; anyone else sees the
 * consent layout first, and a failed fetch offers retry or exit.
 */
package com.kx.sgqyz.sharelibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

public class privacyactivity extends Activity {

    /**
     * Root of the consent layout; it stays GONE unless showprivacyview finds that consent is still
     * needed.
     */
    private View activityView = null;
    /**
     * Defaults that the two policy links open when the server list has no notice or privacy entry;
     * the background parser overwrites them.
     */
    private String urlprivacy_account  = "http://www.game-portal.example/notice.html";
    private String urlprivacy_agent  = "http://www.game-portal.example/sqprivacy.html";
    /**
     * Policy version compared against the stored one; it stays "0" until the server supplies
     * privacy_version.
     */
    private String privacy_version = "0";
    private WebView webview = null;
    private Button closebtn = null;
    /**
     * Time of the last back press that showed the exit toast. A second press within 2000 ms of it
     * ends the process.
     */
    private long exitTime = 0;
    private Activity _context = null;
    /** The sdkconfig tags of the server config, handed on to the game. */
    private String taglist = "";

    /**
     * The layout must be set before the findViewById calls. initwebview must run before
     * getprivacyUrl, because the link spans and the back key use webview and closebtn.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _context = this;

        setContentView(R.layout.sgqyz_privacy);
        activityView = this.findViewById(R.id.privacy);
        activityView.setVisibility(View.GONE);

        initwebview();

        getprivacyUrl();
    }

    /**
     * Set after a link loads a page. History cleared right after loadUrl can still hold the page
     * shown before, so onPageFinished clears it once more, and the back key then cannot step into
     * the other policy page.
     */
    boolean clearHistory = false;
    public void initwebview() {
        webview = this.findViewById(R.id.webview);
        WebSettings settings = webview.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setDomStorageEnabled(true);
        // The app cache goes in a folder at the root of external storage.
        String appCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gamecache";
        settings.setAppCachePath(appCachePath);

        webview.setBackgroundColor(Color.WHITE);
        WebViewClient client = new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                if(clearHistory) {
                    clearHistory = false;
                    webview.clearHistory();
                }
                super.onPageFinished(view, url);
            }
        };

        webview.setWebViewClient(client);
        // The WebView and its close button start hidden; only the link spans in showprivacyview
        // make them visible.
        webview.setVisibility(View.GONE);
        closebtn = this.findViewById(R.id.clostbutton);
        closebtn.setVisibility(View.GONE);
        closebtn.setAlpha(0.8f);
        // Closing hides both views and clears history, so a later back press does not step into
        // the old page.
        closebtn.setOnClickListener(view -> {
            webview.setVisibility(View.GONE);
            closebtn.setVisibility(View.GONE);
            webview.clearHistory();
        });
    }

    /**
     * Back is handled in stages. It first goes back within the WebView, then hides an open
     * WebView, then needs two presses to exit. Because exitTime starts at 0, the first press
     * always shows the toast. Example: a press at t=10000 shows the toast; a press at t=11500
     * finishes and exits; a press at t=12500 would have shown the toast again instead.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webview.canGoBack()) {
                webview.goBack();
                return true;
            } else {
                // The close button is hidden whenever this branch runs, even if the WebView is
                // already hidden.
                if (closebtn != null && closebtn.getVisibility() == View.VISIBLE) {
                    closebtn.setVisibility(View.GONE);
                }
                if (webview != null && webview.getVisibility() == View.VISIBLE) {
                    webview.setVisibility(View.GONE);
                    return true;
                }
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(_context.getApplicationContext(), com.kx.sgqyz.base.R.string.back_exit, Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    _context.finish();
                    System.exit(0);
                }
            }
        }
        return false;
    }
    /**
     * Returns true only when there is an active network that is connected or connecting and is
     * available. A missing service or any exception yields false.
     */
    public boolean checkNetwork() {
        boolean flag = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            if (active != null
                    && active.isConnectedOrConnecting()
                    && active.isAvailable()) {
                flag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        }
        return flag;
    }
    /**
     * Needs a non-empty package name and version name, because both make up the server-list file
     * name. If either lookup fails, the offline dialog is shown instead.
     */
    public void getprivacyUrl()
    {
        String packageName = "";
        String version = "";
        try {
            packageName = getApplicationContext().getPackageName();
            version = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Runs the request only when online; otherwise it falls to the dialog in the else branch.
        if(checkNetwork() && !packageName.equals("") && !version.equals("")) {
            final String finalPackageName = packageName;
            final String finalVersion = version;
            // The request runs on its own thread because Android forbids network access on the
            // main thread. Results go back through runOnUiThread, because dialogs and views must
            // be touched on the UI thread.
            new Thread(){
                public void run() {
                    // The retry or exit dialog for an answer other than 200 or a failed request.
                    final Runnable retryDialog = new Runnable() {
                        public void run() {
                            System.out.println("网络链接失败");
                            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                            builder.setTitle("网络链接失败");
                            builder.setMessage("请稍后重试");
                            builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry calls getprivacyUrl again, which checks the network
                                    // again and starts a new thread.
                                    getprivacyUrl();
                                }
                            });
                            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                    System.exit(0);
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    };
                    try {
                        // The base comes from the sgqyz.serverlist system property, or else the
                        // built-in default. For package a.b and version 1.2 the file is
                        // arealist_a.b_1.2.xml. The _t millisecond stamp makes each URL distinct,
                        // so no cache returns an old list.
                        String urlstr = System.getProperty("sgqyz.serverlist", "https://res.game-portal.example/serverlist/") + String.format("arealist_%1$s_%2$s.xml?_t=%3$s", finalPackageName, finalVersion, System.currentTimeMillis());
                        System.out.println(urlstr);
                        HttpURLConnection connection = (HttpURLConnection) new URL(urlstr).openConnection();
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        connection.setDoOutput(false);
                        connection.setDoInput(true);
                        connection.setRequestMethod("GET");
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(3000);
                        connection.setRequestProperty("Content-Type", "application/xml");
                        connection.connect();
                        // Only a 200 response is parsed; any other code shows the retry dialog.
                        if (connection.getResponseCode() == 200) {
                            XmlPullParser xmlparser = Xml.newPullParser();
                            xmlparser.setInput(connection.getInputStream(), "UTF-8");
                            int evtType = xmlparser.getEventType();
                            // Reset before each parse, so a retried fetch does not add to the last
                            // result. If the list has no sdkconfig element, it stays empty.
                            taglist = "";
                            boolean inSdkConfig = false;
                            while (evtType != XmlPullParser.END_DOCUMENT) {
                                switch (evtType) {
                                    case XmlPullParser.START_TAG:
                                        String tag = xmlparser.getName();
                                        tag = tag.toLowerCase(Locale.getDefault());
                                        // This check comes before the sdkconfig check, so the
                                        // sdkconfig tag itself never enters taglist. nextText
                                        // reads the child's text and its end tag, so the loop
                                        // never sees those END_TAG events.
                                        if(inSdkConfig) {
                                            if ("notice".equals(tag)) {
                                                urlprivacy_account = xmlparser.nextText().trim();
                                            } else if ("privacy".equals(tag)) {
                                                urlprivacy_agent = xmlparser.nextText().trim();
                                            } else if ("privacy_version".equals(tag)) {
                                                privacy_version = xmlparser.nextText().trim();
                                            }
                                            else{
                                                // Tag names are lowercased first. For example,
                                                // sdkconfig children <A>1</A><b> x </b> give
                                                // "java#java#a#1#b#x".
                                                taglist = taglist + "#" + tag + "#" + xmlparser.nextText().trim();
                                            }
                                        }
                                        if ("sdkconfig".equals(tag)) {
                                            inSdkConfig = true;
                                            // The prefix is written when sdkconfig opens. A second
                                            // sdkconfig element would reset the string and drop
                                            // what the first one collected.
                                            taglist = "java#java";
                                        }
                                        break;
                                    case XmlPullParser.END_TAG:
                                        String name = xmlparser.getName();
                                        if ("sdkconfig".equals(name.toLowerCase(Locale.getDefault()))) {
                                            inSdkConfig = false;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                evtType = xmlparser.next();
                            }

                            // The consent check runs only after the whole document is parsed, so
                            // the links and the version comparison see the server values.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showprivacyview();
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(retryDialog);
                        }
                        // Reached only when nothing above threw.
                        connection.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A bad URL, an I/O error or an XML parse error all lead to the same
                        // retry-or-exit dialog.
                        runOnUiThread(retryDialog);
                    }
                }
            }.start();
        }
        else
        {
            System.out.println("网络不可用");
            AlertDialog.Builder builder = new AlertDialog.Builder(_context);
            builder.setTitle("网络错误");
            builder.setMessage("请检查网络后重试");
            builder.setNegativeButton("重试", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getprivacyUrl();
                }
            });
            builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                    System.exit(0);
                }
            });
            builder.setCancelable(false);
            builder.show();
            // SYSTEM_UI_FLAG_VISIBLE is 0, so this clears any hide or fullscreen flags on the
            // decor view while the dialog is up.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }
    /**
     * The game starts at once only if isread is "true" and the stored version matches. The stored
     * version defaults to the current one, so a record with isread but no version counts as
     * matching. If stored "2" meets server "3", the consent screen is shown again.
     */
    public void showprivacyview()
    {
        final SharedPreferences sp = getSharedPreferences("privacy_setting", Activity.MODE_PRIVATE);
        String isread = sp.getString("isread", "false");
        String storedVersion = sp.getString("privacy_version", privacy_version);

        if(isread.equals("true") && storedVersion.equals(privacy_version)) {
            startGameActivity();
        }
        else {
            //打开协议
            System.out.println("打开用户隐私协议");

            activityView.setVisibility(View.VISIBLE);

            TextView textview = this.findViewById(R.id.privacylink);

            String textstring = textview.getText().toString();

            int num1 = 0;
            int num2 = 0;

            // Finds the first 《…》 pair in the layout text; the +1 takes in the closing bracket.
            // For "ab《cd》e", num1=2 and num2=6, and the span covers "《cd》".
            if (!TextUtils.isEmpty(textstring)) {
                num1 = textstring.indexOf("《");
                num2 = textstring.indexOf("》") + 1;
            }
            SpannableString span1 = new SpannableString(textstring);
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    //处理点击事件
                    System.out.println("用户协议");
                    //跳网页
                    webview.setVisibility(View.VISIBLE);
                    closebtn.setVisibility(View.VISIBLE);
                    // The timestamp query makes each open fetch the page again instead of reusing
                    // a cached copy.
                    webview.loadUrl(urlprivacy_account + "?_t=" + System.currentTimeMillis());
                    // Clears history now and sets the flag, so onPageFinished clears it again
                    // after the new page commits.
                    webview.clearHistory();
                    clearHistory = true;
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#F99E3D"));
                }
            };
            span1.setSpan(clickableSpan1, num1, num2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableString span2 = new SpannableString("《隐私政策》" + "    ");

            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    //处理点击事件
                    System.out.println("隐私政策");
                    //跳网页
                    webview.setVisibility(View.VISIBLE);
                    closebtn.setVisibility(View.VISIBLE);
                    webview.loadUrl(urlprivacy_agent + "?_t=" + System.currentTimeMillis());
                    webview.clearHistory();
                    clearHistory = true;
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(Color.parseColor("#F99E3D"));
                }
            };
            // Indexes 0 to 6 cover the six characters of the bracketed title, leaving the trailing
            // spaces out of the link.
            span2.setSpan(clickableSpan2, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textview.setText(span1);
            textview.append(span2);
            // Without LinkMovementMethod the TextView does not pass touches on to the
            // ClickableSpans.
            textview.setMovementMethod(LinkMovementMethod.getInstance());

            Button button1 = this.findViewById(R.id.button1);
            // Accepting stores both isread and the current version. commit writes them at once,
            // before the game activity starts.
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //保存信息
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("isread","true");
                    editor.putString("privacy_version",privacy_version);
                    editor.commit();
                    //启动游戏
                    startGameActivity();
                }
            });
            Button button2 = this.findViewById(R.id.button2);
            // Declining ends this activity and then the whole process.
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    System.exit(0);
                }
            });
        }
    }
    /**
     * Passes taglist under GameActivity.EXTRA_SDKCONFIG. finish removes this screen, so back from
     * the game does not return here.
     */
    public void startGameActivity()
    {
        Intent intent = new Intent(this, com.kx.sgqyz.GameActivity.class);
        intent.putExtra(com.kx.sgqyz.GameActivity.EXTRA_SDKCONFIG, taglist);
        startActivity(intent);
        finish();
    }
}
