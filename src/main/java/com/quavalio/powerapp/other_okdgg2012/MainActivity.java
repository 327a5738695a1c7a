/*
 * Runs a shop web page inside a WebView with a native bottom navigation bar, and adds startup,
 * push, coupon, file-upload and payment-app hand-off behaviour around it. Startup runs a splash
 * task. Its callback either forces a store update, or fades the splash out and then builds the
 * progress bar, WebView, bottom bar and dialogs before handling the launch intent. Page events go
 * through the WebViewClient and WebChromeClient subclasses. These share the activity's coupon
 * flags, child-window flag and pending upload callbacks with onActivityResult and the JavaScript
 * bridge. Non-http links become intents for external apps, with store pages as fallbacks when no
 * app is installed.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.quavalio.powerapp.other_okdgg2012.coupon.CouponFetchTask;
import com.quavalio.powerapp.other_okdgg2012.coupon.CouponHandler;
import com.quavalio.powerapp.other_okdgg2012.coupon.CouponHandlerFactory;
import com.quavalio.powerapp.other_okdgg2012.coupon.PushBenefitTask;
import com.quavalio.powerapp.other_okdgg2012.data.ShopInfo;
import com.quavalio.powerapp.other_okdgg2012.json.JsonParser;
import com.quavalio.powerapp.other_okdgg2012.json.JsonResult;
import com.quavalio.powerapp.other_okdgg2012.loading.LoadCallback;
import com.quavalio.powerapp.other_okdgg2012.loading.LoadingState;
import com.quavalio.powerapp.other_okdgg2012.util.AddressTask;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.ChildWebView;
import com.quavalio.powerapp.other_okdgg2012.util.CouponDialog;
import com.quavalio.powerapp.other_okdgg2012.util.ForegroundTracker;
import com.quavalio.powerapp.other_okdgg2012.util.JsonTask;
import com.quavalio.powerapp.other_okdgg2012.util.LoadingDialog;
import com.quavalio.powerapp.other_okdgg2012.util.LoginDialog;
import com.quavalio.powerapp.other_okdgg2012.util.PopupDialog;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;
import com.quavalio.powerapp.other_okdgg2012.util.ScriptRunner;
import com.quavalio.powerapp.other_okdgg2012.util.SplashTask;

import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * The fields fall into groups: splash and retry state, the main and optional child WebView,
 * pending file-chooser callbacks, and booleans that together track the coupon flow across page
 * loads, JavaScript alerts and bridge callbacks. Most view fields stay null until the splash
 * sequence calls the setup methods. That is why onPause, onResume and onDestroy check webView for
 * null.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Maximum gap, in milliseconds, between two back presses for the second one to close the
     * activity; see onKeyDown.
     */
    private final long backPressDelay = 2000;
    /**
     * Time of the last back press that showed the exit toast; it stays 0 until the first such
     * press.
     */
    private long lastBackPressTime = 0;

    /**
     * Drawable names for the bottom bar, in display order. Each name is also turned into the
     * cell's view id, so it must match a drawable resource for onClick to recognise it.
     */
    private ArrayList<String> bottomButtons = new ArrayList<String>();
    LinearLayout bottomLayout;

    WebView webView;
    ProgressBar progressBar;

    /**
     * Pending callback from the single-Uri openFileChooser path. It is filled before the chooser
     * starts with request code 10001 and cleared once onActivityResult hands the result back.
     */
    ValueCallback<Uri> uploadCallback;
    /**
     * Pending callback from onShowFileChooser (request code 10004); onActivityResult delivers the
     * picked Uri or null and then clears it.
     */
    ValueCallback<Uri[]> fileCallback;

    /**
     * Set by the JavaScript bridge when the page reports that a file input was turned into a
     * button; reset at the end of every onPageFinished.
     */
    private boolean fileTypeChanged = false;

    /**
     * True once a coupon page starts loading while the coupon request's loading dialog is up.
     * onPageFinished clears it after the coupon page finishes and the login check script runs.
     */
    private boolean pendingCouponPage = false;
    /**
     * Set when the user accepts the coupon prompt; every coupon step in PageClient is gated on it.
     */
    private boolean couponRequested = false;
    /**
     * Set by the bridge's isLogin when the page reports anything other than "success". While it is
     * true, coupon-page loads show a loading dialog and rerun the login check, and onPageFinished
     * clears it after a coupon page.
     */
    private boolean loginChecked = false;

    private LoadingDialog loadingDialog;

    /**
     * Set when the coupon script is injected into the coupon page; together with couponReloaded it
     * decides whether the alert's OK button reloads the page once.
     */
    boolean couponSubmitted;
    /**
     * True after a successful coupon result or after the single post-submit reload; while it is
     * false, onPageFinished may still inject the coupon script.
     */
    boolean couponReloaded;

    // slow-network, network fail retry variable
    ImageView splashImage;
    /**
     * Receives the splash task's result. On success it compares the installed and server versions,
     * then either forces a store update or, after a 2 second pause, fades the splash out and
     * builds the main UI. On failure it retries the splash task or gives up.
     */
    private LoadCallback loadListener = new LoadCallback() {
        @Override
        public void onLoaded(boolean success) {
            if(success) {
                String serverVersion;
                String installedVersion;
                try {
                    // Versions are compared as integers after the dots are removed, so "1.2.3"
                    // becomes 123 on both sides before parseInt.
                    installedVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    installedVersion = installedVersion.replace(".","");
                    serverVersion = AppConfig.getInstance().getConfig().get(AppConfig.KEY_APP_VERSION).replace(".","");
                    Log.i("dev","serverVersion :"+serverVersion+",installedVersion: " +installedVersion);
                    if(Integer.parseInt(installedVersion) < Integer.parseInt(serverVersion)){
                        // The update dialog cannot be cancelled. OK opens the store page for this
                        // package and finishes the activity, so an outdated install does not go on
                        // to the WebView setup below.
                        new AlertDialog.Builder(MainActivity.this).setMessage(getString(R.string.version_txt))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                        startActivity(intent);
                                        finish();
                                    }
                                }).setCancelable(false).create().show();
                    } else{
                        // Keeps the splash on screen for 2 seconds before the fade-out; the
                        // fade-out then triggers the UI setup and the fade-in.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final Animation fadein = AnimationUtils.loadAnimation(MainActivity.this, R.xml.fadein);
                                fadein.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation anim) {
                                        // The fade-in starts only after setup, so by this point
                                        // the WebView is built. It is then safe to drop the splash
                                        // and handle the consent popup or the launch intent.
                                        rootContainer.removeView(splashImage);
                                        splashImage = null;

                                        final PrefStore prefStore = new PrefStore(MainActivity.this);
                                        // The consent popup appears while PREF_AGREE_DIALOG is
                                        // false, and its confirm listener calls handleIntent. The
                                        // launch intent is therefore handled either here or after
                                        // confirmation, by exactly one of the two branches.
                                        boolean isPushConfirmShow = prefStore.getBoolean("PREF_AGREE_DIALOG", false);
                                        if (!isPushConfirmShow) {

                                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View popupView = inflater.inflate(R.layout.push_popup_dialog, findViewById(R.id.rootLayout));
                                            PopupDialog consentPopup = new PopupDialog(MainActivity.this, popupView);
                                            consentPopup.setOnConfirmListener(consentConfirmListener);
                                            consentPopup.showPopup();
                                        } else {
                                            handleIntent(launchIntent);
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {


                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The WebView and bottom bar become visible only once the
                                        // fade-in ends.
                                        webView.setVisibility(View.VISIBLE);
                                        bottomLayout.setVisibility(View.VISIBLE);

                                    }
                                });

                                Animation fadeout = AnimationUtils.loadAnimation(MainActivity.this, R.xml.fadeout);
                                fadeout.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation anim) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Order matters. The progress bar must exist before
                                        // setupWebView, whose chrome client updates it.
                                        // setupWebView must run before the bottom bar, notice
                                        // dialog and coupon prompt, because all of them use
                                        // webView.
                                        addProgressBar();
                                        setupWebView();
                                        setupBottomBar();
                                        showDailyNotice();
                                        // The coupon prompt is skipped for the BIZHOST app type.
                                        if( AppManager.getInstance().getAppType() != AppManager.AppType.BIZHOST){
                                            showCouponDialog();
                                        }
                                        // Starting the fade-in triggers its onAnimationStart,
                                        // which handles the launch intent.
                                        rootContainer.startAnimation(fadein);
                                    }
                                });

                                rootContainer.startAnimation(fadeout);
                            }
                        }, 2000);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }  else {
                // retryCount starts at 0, so the first five failures in a row each retry (0→1 …
                // 4→5). The sixth failure finds retryCount 5, shows the error dialog and finishes.
                if(retryCount > 4) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.setting_fail))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).setCancelable(false).create().show();
                } else {
                    retryCount++;
                    // Retries reuse this same listener, so a later success continues into the
                    // normal startup path.
                    SplashTask splashtask = new SplashTask(MainActivity.this, splashImage, false);
                    splashtask.setCallback(this);
                    splashtask.execute();
                }
            }
        }
    };

    FrameLayout rootContainer;
    /**
     * Number of splash retries so far; compared and incremented in loadListener.
     */
    int retryCount;


    CouponHandler couponManager;
    private String directLink;
    /**
     * True while a child WebView from window.open is on screen. While it is set, back, forward,
     * home and several redirect paths act on childWebView instead of webView.
     */
    boolean isChildWindow;
    private PushDialog pushDialog;
    private LoginDialog barcodeDialog;

    private ScriptRunner dataLoader;
    private CouponDialog couponDialog;

    ChildWebView childWebView;
    /**
     * Intent the activity was started with. It is handled once the splash sequence finishes; later
     * intents arrive through onNewIntent.
     */
    protected Intent launchIntent;

    private ProgressBar loadingBar;

    /**
     * Given to the consent popup so that the deferred launch intent is handled when the user
     * confirms.
     */
    View.OnClickListener consentConfirmListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handleIntent(launchIntent);
        }
    };

    /**
     * Routes a launch or new intent. The direct_link extra either names a URL to open or, with the
     * value "Y", marks a push launch, and a stored badge count can open the push history. The main
     * URL is then loaded in every case. The delayed loads fire after the main URL load queued
     * here, so they replace the main page when they run.
     */
    final void handleIntent(Intent intent) {
        AppConfig appConfig = AppConfig.getInstance();
        // A fresh coupon handler is created on every call; onResume also creates one when none
        // exists yet.
        couponManager = CouponHandlerFactory.create();
        // Becomes true only in the "Y" push case, even if the shop info checks below fail. It then
        // suppresses the badge-driven push history further down.
        boolean pushLaunched = false;
        directLink = intent.getStringExtra("direct_link");
        // An http or https link opens after 2 seconds; the main URL loaded at the end of this
        // method shows in the meantime.
        if (directLink != null && directLink.startsWith("http")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(directLink);
                }
            }, 2000);
        } else if (directLink != null && directLink.equals("Y")) {
            pushLaunched = true;
            final ShopInfo si = AppUtil.getShopInfo(MainActivity.this);
            // Push handling needs stored shop info with a non-empty sid and both id and password
            // present. Otherwise nothing happens beyond the main URL load.
            if (si != null && si.sid != null && si.sid.length() > 0) {
                String id = si.id;
                String pwd = si.password;

                if (id != null && pwd != null) {
                    if (si.linkUrl != null && si.linkUrl.length() > 0) {
                        // The sid is stored with a "|makepowerapp" suffix. Removing it gives the
                        // key that goes into the request list and is used to look up the result
                        // map.
                        String strSid = si.sid.replace("|makepowerapp", "");
                        // 세션에 혜택 있는지 확인하기
                        ArrayList<String> list = new ArrayList<String>();
                        list.add(strSid);
                        PushBenefitTask pushBenefitTask = new PushBenefitTask(this, list, false);
                        Map<String, String> result = null;
                        try {
                            // get() waits for the benefit task to finish. On interruption or
                            // failure, result stays null and no AddressTask starts.
                            result = pushBenefitTask.execute().get();
                        } catch (InterruptedException e2) {
                            e2.printStackTrace();
                        } catch (ExecutionException e2) {
                            e2.printStackTrace();
                        }

                        // A non-empty benefit for this sid starts an AddressTask with the benefit,
                        // the stored message and the sid.
                        String benefit = result == null ? null : result.get(strSid);
                        if (benefit != null && benefit.length() > 0) {
                            AddressTask at = new AddressTask(this, benefit, si.message, strSid);
                            at.start();
                        }

                        // With a link URL, the link replaces the main page 2 seconds later.
                        // Without one, the push history activity opens instead, with request code
                        // 1000 so that its OK result shows the push dialog.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(si.linkUrl);
                            }
                        }, 2000);
                    } else {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent pushHistoryIntent = new Intent(MainActivity.this, AppManager.getInstance().getPushActivity());
                                startActivityForResult(pushHistoryIntent, 1000);
                            }
                        }, 2000);
                    }
                }
            }
        }

        // Unread badge count from preferences. A positive count opens the push history after 1
        // second, unless this was a push launch.
        PrefStore prefStore = new PrefStore(this);
        int badgeCount = prefStore.getInt("PREF_BADGE_COUNT", 0);
        if (badgeCount > 0 && !pushLaunched) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent pushHistoryIntent = new Intent(MainActivity.this, AppManager.getInstance().getPushActivity());
                    startActivityForResult(pushHistoryIntent, 1000);
                }
            }, 1000);
        }

        // These headers accompany only this one load request; later navigations inside the page do
        // not carry them.
        Map<String, String> header = new HashMap<String, String>();
        header.put("PowerApp", "PowerApp");
        header.put("OS", "ANDROID");
        webView.loadUrl(appConfig.getConfig().get(AppConfig.KEY_MAIN_URL), header);
        // The refurl cookie is set for the main URL right after the load is requested, then
        // persisted by flushCookies.
        CookieManager.getInstance().setCookie(appConfig.getConfig().get(AppConfig.KEY_MAIN_URL), "refurl=powerapp");
        flushCookies();
    }

    /**
     * Shows the notice dialog when the config's notice flag is "YES" and the stored display date
     * differs from today's yyyyMMdd string. With no loaded config it sends the user back to the
     * intro activity instead.
     */
    final void showDailyNotice() {
        PrefStore prefStore = new PrefStore(MainActivity.this);

        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);

        // Calendar.MONTH is zero-based, hence the +1. Month and day are zero-padded, so month 3
        // and day 7 give "0307" after the four year digits.
        int month = calendar.get(Calendar.MONTH) + 1;
        String monthStr;
        if (month < 10) {
            monthStr = "0" + String.valueOf(month);
        } else {
            monthStr = String.valueOf(month);
        }

        int day = calendar.get(Calendar.DATE);
        String dayStr;
        if (day < 10) {
            dayStr = "0" + String.valueOf(day);
        } else {
            dayStr = String.valueOf(day);
        }

        String now = String.valueOf(year) + monthStr + dayStr;

        AppConfig ac = AppConfig.getInstance();

        // A null or empty config means the startup data is missing, so the intro flow restarts and
        // this activity finishes.
        if (ac.getConfig() != null && !ac.getConfig().isEmpty()) {
            String shouldShow;
            try {
                shouldShow = ac.getConfig().get(AppConfig.KEY_NOTICE_USE);
            } catch (NullPointerException e) {
                startActivity(new Intent(MainActivity.this, AppManager.getInstance().getIntroActivity()));
                finish();
                return;
            }

            // The stored date is compared with now; an empty value, meaning nothing stored, also
            // lets the dialog show.
            String shownDate = prefStore.getString("PREF_CHECKONEDAY_VALUE", "");

            if (shouldShow.equals("YES") && (shownDate.isEmpty() || !now.equals(shownDate))) {
                couponDialog = new CouponDialog(this, new CouponDialog.Callback() {
                    @Override
                    public void onResult(String result) {
                        couponDialog = null;
                        // Only a "Y" result loads the coupon URL. It sends the device UUID as an
                        // extra header along with the two usual ones.
                        if (result.equals("Y")) {
                            String couponUrl = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_URL);
                            Map<String, String> header = new HashMap<String, String>();
                            header.put("PowerApp", "PowerApp");
                            header.put("OS", "ANDROID");
                            header.put("UUID", AppUtil.getUuid(MainActivity.this));
                            webView.loadUrl(couponUrl, header);
                        }
                    }
                });
                couponDialog.show();
            }
        } else {
            startActivity(new Intent(MainActivity.this, AppManager.getInstance().getIntroActivity()));
            finish();
        }
    }

    /**
     * Configures the main WebView: JavaScript, storage, zoom without on-screen controls, no
     * caching, multiple-window support for the child-window path, the Android bridge, an extended
     * user agent, and the page and chrome clients. It also creates the ScriptRunner used by the
     * barcode button, so that button depends on this having run.
     */
    final void setupWebView() {
        webView = findViewById(R.id.web_view);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setBuiltInZoomControls(true);
        // 하단 줌컨트롤바 삭제하기
        webView.getSettings().setDisplayZoomControls(false);

        // Page scripts reach JsBridge as window.Android; showHTML's rewritten markup and the
        // file-type check script call it by that name.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // Required for onCreateWindow below to be called when a page opens a new window.
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Third-party cookies and the mixed-content mode are only set from Lollipop on.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // 하단 줌컨트롤바 삭제하기
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        } else {
            // Before Honeycomb there is no setDisplayZoomControls, so the zoom controller is
            // fetched by reflection and its container hidden instead.
            ZoomButtonsController zoomController = null;

            try {
                java.lang.reflect.Method m = webView.getClass().getMethod("getZoomButtonsController");
                zoomController = (ZoomButtonsController) m.invoke(webView, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            zoomController.getContainer().setVisibility(android.view.View.GONE);
        }

        // Text zoom is fixed at 100% so that the system font scale does not change the page
        // layout.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webView.getSettings().setTextZoom(100);
        }

        // Runs before any page is loaded here, so every request from this WebView carries the
        // extended user agent.
        appendUserAgent();

        webView.setWebViewClient(new PageClient());

        // The chrome client handles file choosers for both old and new WebView APIs, alerts and
        // confirms, console logging, progress and window.open. Fullscreen video handling comes
        // from FullscreenChromeClient.
        webView.setWebChromeClient(new FullscreenChromeClient(this) {
            // Older WebViews call these unannotated openFileChooser overloads. The one- and
            // three-argument forms delegate to the two-argument form, which ignores the accept
            // type and asks for images.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                openFileChooser(uploadMsg, "");
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

                uploadCallback = uploadMsg;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i, "File Chooser"), 10001);

            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                openFileChooser(uploadMsg, "");
            }

            // Lollipop and later use this entry point. Returning true tells the WebView the
            // callback will be answered, which onActivityResult does for request code 10004.
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "++onShowFileChooser++");

                fileCallback = callback;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                startActivityForResult(Intent.createChooser(i, "File Chooser"), 10004);

                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);

                // The bar tracks every step, but the KitKat file-input check runs only at 60, 70,
                // 80, 90 and 100. Values up to 50 and non-multiples of ten return early.
                if (progress <= 50 || (progress % 10) != 0) {
                    return;
                }

                // Only KitKat (API 19 and 20) gets the file-input workaround, and only on pages
                // under the main URL.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    if (view.getUrl().startsWith(AppConfig.getInstance().getConfig().get(AppConfig.KEY_MAIN_URL))
                            && !isFileTypeWorkaroundApplied()) {
                        injectFileTypeWorkaround();
                    }
                }

            }

            // Logs console messages through AppUtil at error level; this is the three-argument
            // form of the callback.
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "onConsoleMessage++");
                AppUtil.log(AppUtil.LogLevel.ERROR, "message : " + message);
                AppUtil.log(AppUtil.LogLevel.ERROR, "sourceID : " + sourceID);
            }

            // 자바스크립트 창 닫기
            @Override
            public void onCloseWindow(WebView window) {

            }

            // Shows the page's confirm text in a native dialog and maps OK and Cancel onto
            // result.confirm and result.cancel. Returning true keeps the WebView's own dialog from
            // appearing.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    result.confirm();
                                }
                            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            result.cancel();
                        }
                    }).create().show();
                }
                return true;
            }

            // Besides showing the alert natively, this inspects coupon-related alerts and records
            // whether the coupon was received, so the prompt does not come back for the same code.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "onJsAlert : " + url);
                AppUtil.log(AppUtil.LogLevel.ERROR, "onJsAlert view.getUrl : " + view.getUrl());
                if (!isFinishing()) {
                    // From KitKat on, the view's current URL replaces the url argument for the
                    // coupon checks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        url = view.getUrl();
                    }
                    if (couponManager != null) {
                        if (couponManager.isCouponPage(url)) {
                            // Only SUCCESS and FAIL are acted on; any other result leaves the
                            // stored coupon state untouched.
                            CouponHandler.CheckResult couponResult = couponManager.checkResult(url, message);

                            if (couponResult == CouponHandler.CheckResult.SUCCESS
                                    || couponResult == CouponHandler.CheckResult.FAIL) {
                                boolean received = false;
                                // Success fetches coupons again and marks the page as reloaded,
                                // which stops onPageFinished from injecting the coupon script
                                // again. Failure leaves couponReloaded false, so the OK handler
                                // may reload once.
                                if (couponResult == CouponHandler.CheckResult.SUCCESS) {
                                    (new CouponFetchTask(MainActivity.this, true)).execute();
                                    received = true;
                                    couponReloaded = true;
                                } else {
                                    couponReloaded = false;
                                }

                                // The current config code is stored with the received flag, so
                                // showCouponDialog and onPageFinished skip codes already handled.
                                // For example, stored code "A1" and config code "A1" suppress the
                                // prompt even when received is false.
                                String couponCode = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_CODE);
                                PrefStore prefStore = new PrefStore(MainActivity.this);
                                prefStore.putBoolean("PREF_COUPON_RECEIVED", received);
                                prefStore.putString("PREF_COUPON_CODE", couponCode);
                            }
                        } else if (url.contains("IssueDownload?coupon_no=") && message.contains("발급")) {
                            (new CouponFetchTask(MainActivity.this, true)).execute();
                            couponReloaded = true;

                            // Handles issue-download URLs outside the handler's coupon page. When
                            // the alert text contains the issuance keyword, it is treated like
                            // SUCCESS and the code is stored as received.
                            String couponCode = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_CODE);
                            PrefStore prefStore = new PrefStore(MainActivity.this);
                            prefStore.putBoolean("PREF_COUPON_RECEIVED", true);
                            prefStore.putString("PREF_COUPON_CODE", couponCode);
                        }
                    }
                    // setCancelable(false) leaves OK as the only way out, so result.confirm runs
                    // before the page continues.
                    new AlertDialog.Builder(MainActivity.this).setMessage(message).setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    result.confirm();

                                    // After a submitted coupon that did not succeed, the first OK
                                    // reloads the page; the flags are then set so this reload
                                    // happens only once.
                                    if (couponSubmitted && !couponReloaded) {
                                        webView.reload();
                                        couponSubmitted = false;
                                        couponReloaded = true;
                                    }
                                }
                            }).setCancelable(false).create().show();
                }
                return true;
            }

            // Serves window.open by creating a ChildWebView over the hidden opener and handing it
            // back through the WebViewTransport message. The child's onCloseWindow undoes this.
            // Only one child is tracked, in childWebView.
            @Override
            public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                AppUtil.log(AppUtil.LogLevel.ERROR, "++ onCreateWindow ++");
                AppUtil.log(AppUtil.LogLevel.ERROR, "onCreateView Url : " + view.getUrl());
                isChildWindow = true;

                childWebView = new ChildWebView(MainActivity.this);

                childWebView.getSettings().setAllowFileAccess(true);
                childWebView.getSettings().setDatabaseEnabled(true);
                childWebView.getSettings().setJavaScriptEnabled(true);
                childWebView.getSettings().setDomStorageEnabled(true);
                childWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                // With multiple windows off in the child, a window.open inside it does not reach
                // onCreateWindow and create another child.
                childWebView.getSettings().setSupportMultipleWindows(false);
                childWebView.getSettings().setAppCacheEnabled(true);
                childWebView.getSettings().setUseWideViewPort(true);
                childWebView.getSettings().setLoadWithOverviewMode(true);
                childWebView.getSettings().setBuiltInZoomControls(true);
                childWebView.getSettings().setDisplayZoomControls(false);
                childWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                // Closing the child shows the main WebView again, removes the child from the
                // container and clears isChildWindow, so navigation returns to webView.
                childWebView.setWebChromeClient(new FullscreenChromeClient(MainActivity.this) {
                    @Override
                    public void onCloseWindow(WebView childView) {
                        AppUtil.log(AppUtil.LogLevel.ERROR, "++ mChildWebView onCloseWindow ++");
                        super.onCloseWindow(childView);
                        webView.setVisibility(View.VISIBLE);
                        FrameLayout layout = findViewById(R.id.webview_container);
                        layout.removeView(childWebView);
                        isChildWindow = false;

                        AppUtil.log(AppUtil.LogLevel.ERROR, "-- mChildWebView onCloseWindow --");
                    }
                });

                // The child shares the PageClient logic, whose onPageStarted branches on
                // isChildWindow for external-app links.
                childWebView.setWebViewClient(new PageClient());

                view.setVisibility(View.GONE);

                FrameLayout layout = findViewById(R.id.webview_container);
                layout.addView(childWebView);

                // The new view must be set on the transport before the message is sent, or the
                // WebView has no target for the opened page.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                transport.setWebView(childWebView);
                resultMsg.sendToTarget();

                AppUtil.log(AppUtil.LogLevel.ERROR, "-- onCreateWindow --");


                return true;

            }
        });

        ForegroundTracker.getInstance().setWebView(webView);

        dataLoader = new ScriptRunner(this);
    }

    /**
     * Adds a 5-pixel horizontal progress bar at the top of the main container. The WebView clients
     * show, hide and update it, so it must exist before any page loads.
     */
    final void addProgressBar() {
        FrameLayout root = findViewById(R.id.fl_activity_main_container);

        int progressBarHeight = 5;
        AppUtil.log(AppUtil.LogLevel.ERROR, "progressBarHeight : " + progressBarHeight);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, progressBarHeight);
        params.gravity = Gravity.TOP;
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(R.xml.custom_progressbar);
        progressBar.setProgressDrawable(drawable);
        progressBar.setLayoutParams(params);
        progressBar.setMax(100);
        root.addView(progressBar);
    }

    /**
     * Offers the coupon when the config holds a non-empty code that is neither marked received nor
     * equal to the last stored code. Accepting starts the coupon flow: couponRequested is set, a
     * loading dialog shows, and the coupon page loads after 2 seconds.
     */
    final void showCouponDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Any earlier loading dialog is closed before the prompt appears.
            loadingDialog.dismiss();
        }

        PrefStore prefStore = new PrefStore(this);
        boolean received = prefStore.getBoolean("PREF_COUPON_RECEIVED", false);
        final String couponCode = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_CODE);
        String shownCode = prefStore.getString("PREF_COUPON_CODE", "");

        if (couponCode != null && couponCode.length() > 0 && !received && !couponCode.equals(shownCode)) {
            new AlertDialog.Builder(MainActivity.this).setMessage(getResources().getString(R.string.login_coupon))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (loadingDialog == null) {
                                loadingDialog = LoadingDialog.show(MainActivity.this, "", "", true, false, null);
                            }

                            couponRequested = true;

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    String couponUrl = AppConfig.getInstance().getConfig().get(AppConfig.KEY_MAIN_URL) + couponManager.getCouponPath();
                                    // By default the coupon URL is the main URL plus the handler's
                                    // coupon path. For the app type checked here with an
                                    // issue-download code, the code itself is used as the URL.
                                    if( AppManager.getInstance().getAppType() == AppManager.AppType.NEW_CAFE24 && couponCode.contains("IssueDownload?coupon_no=") ){
                                        couponUrl = couponCode;
                                    }
                                    webView.loadUrl(couponUrl);
                                }
                            }, 2000);

                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setCancelable(false).create().show();
        }
    }

    /**
     * Parses an intent: URI and strips explicit routing. The BROWSABLE category is added and
     * component and selector are cleared, so the intent resolves like a clicked link to whichever
     * app accepts it. A malformed URI throws URISyntaxException, which the callers catch.
     */
    private Intent parseBrowsableIntent(String url) throws URISyntaxException {
        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        return intent;
    }

    /**
     * Persists cookies with the API the device has: flush on Lollipop and later,
     * CookieSyncManager.sync before that.
     */
    private void flushCookies() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Builds one equal-width cell per name in bottomButtons, each holding a centred 40 dp icon.
     * Each cell's id is the drawable resource id for its name, and onClick compares it against
     * R.drawable constants.
     */
    final void setupBottomBar() {
        bottomLayout = findViewById(R.id.bottomLayout);
        // 네비바 아이템 추가
        bottomButtons.add("back");
        bottomButtons.add("forword");
        bottomButtons.add("home");
        bottomButtons.add("powerapp_invite");
        bottomButtons.add("powerapp_scrap");


        AppManager.AppType type = AppManager.getInstance().getAppType();
        // The barcode button appears only for these two app types, which are also the two types
        // onClick handles for it.
        if (type == AppManager.AppType.CAFE24 || type == AppManager.AppType.NEW_CAFE24) {
            bottomButtons.add("powerapp_bacode");
        }
        bottomButtons.add("powerapp_push");
        bottomButtons.add("alim");

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.weight = 1;
        // 40 dp converted to pixels; at a density of 2.0 that gives 80 px.
        imageParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        imageParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());

        for (int i = 0; i < bottomButtons.size(); i++) {
            ImageView btnImage = new ImageView(this);
            LinearLayout btnLayout = new LinearLayout(this);

            LinearLayout gravLayout = new LinearLayout(this);
            btnLayout.setLayoutParams(buttonParams);
            gravLayout.setLayoutParams(buttonParams);
            btnLayout.setBackgroundColor(Color.parseColor("#F5F5F5"));
            gravLayout.setGravity(Gravity.CENTER);
            // getIdentifier returns 0 for a name with no matching drawable, and such a cell then
            // matches no branch in onClick.
            int id = getResources().getIdentifier(bottomButtons.get(i), "drawable", getPackageName());
            btnLayout.setId(id);
            btnLayout.setOnClickListener(this);
            // The icon is picked by comparing the name with each known drawable name in turn.
            if (bottomButtons.get(i).equals("back"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.back));
            if (bottomButtons.get(i).equals("forword"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.forword));
            if (bottomButtons.get(i).equals("home"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home));
            if (bottomButtons.get(i).equals("powerapp_invite"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_invite));
            if (bottomButtons.get(i).equals("powerapp_scrap"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_scrap));
            if (bottomButtons.get(i).equals("powerapp_bacode"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_bacode));
            if (bottomButtons.get(i).equals("powerapp_push"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.powerapp_push));
            if (bottomButtons.get(i).equals("btn_search"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.btn_search));
            if (bottomButtons.get(i).equals("alim"))
                btnImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.alim));

            btnImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            btnImage.setLayoutParams(imageParams);
            gravLayout.addView(btnImage);
            btnLayout.addView(gravLayout);
            bottomLayout.addView(btnLayout);
        }
    }

    private void openFilePicker() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        startActivityForResult(pickPhoto, 10002); // 갤러리를 띄워주고 결과값 받기 위해.
    }

    /**
     * Dispatches results by request code. 10004 and 10001 answer the WebView file choosers, and
     * 10000 loads the coupon URL. 10003 and 10005 close the child window after an external app
     * returns, and 1000 with RESULT_OK refreshes or opens the push dialog.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        AppUtil.log(AppUtil.LogLevel.ERROR, "onActivityResult ++");
        AppUtil.log(AppUtil.LogLevel.ERROR, "requestCode : " + requestCode);
        AppUtil.log(AppUtil.LogLevel.ERROR, "resultCode : " + resultCode);

        if (requestCode == 10004) {
            Uri[] results = null;

            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled or empty pick sends null, which tells the WebView the chooser ended
                // without a file.
                if (data != null) {
                    String dataString = data.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // The callback is answered and cleared before the next chooser can start; returning
            // here skips the super call below.
            fileCallback.onReceiveValue(results);
            fileCallback = null;
            return;
        } else if (requestCode == 10001) {
            // A null pending callback means nothing is waiting, so the result is dropped.
            if (uploadCallback == null) {
                return;
            }
            Uri result = null;
            if (data != null && resultCode == Activity.RESULT_OK) {
                result = data.getData();
            }
            // Callback to WebView and proceed
            uploadCallback.onReceiveValue(result);
            uploadCallback = null;

        } else if (requestCode == 10000) {
            // The coupon URL is loaded with the PowerApp and OS headers but without the UUID.
            String couponUrl = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_URL);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("PowerApp", "PowerApp");
            headers.put("OS", "ANDROID");
            webView.loadUrl(couponUrl, headers);
        } else if (requestCode == 10003) {
            // An external app launched from the child window has returned, so the child is closed
            // by running window.close in it.
            if (isChildWindow) {
                AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
            }
        } else if (requestCode == 10005) {
            // intent인 경우 자식 웹뷰에서 다시 져야함
            if (isChildWindow) {
                AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
            }
        } else if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // A visible push dialog is refreshed in place. Otherwise a new one is inflated and
            // shown with closing on outside touch turned off.
            if (pushDialog != null && pushDialog.isShowing()) {
                pushDialog.refreshList();
            } else {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.push_dialog, null);

                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Creating the PopupWindow
                pushDialog = new PushDialog(this, layout, width, height);
                pushDialog.showPopup();
                pushDialog.setCloseOnOutside(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        AppUtil.log(AppUtil.LogLevel.ERROR, "onActivityResult --");
    }

    /**
     * Handles bottom-bar taps; the view ids are the drawable ids set in setupBottomBar.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        AppConfig ac = AppConfig.getInstance();
        AppManager am = AppManager.getInstance();
        // Back and forward act on the child window while one is open. Going back from its first
        // page closes it through window.close.
        if (id == R.drawable.back) {
            if (isChildWindow) {
                if (childWebView.canGoBack()) {
                    childWebView.goBack();
                } else {
                    AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
                }
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.page_back), Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.drawable.forword) {
            if (isChildWindow) {
                if (childWebView.canGoForward()) {
                    childWebView.goForward();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.page_back), Toast.LENGTH_SHORT).show();
                }
            } else if (webView.canGoForward()) {
                webView.goForward();
            } else {
                Toast.makeText(this, getResources().getString(R.string.page_back), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.drawable.home) {
            // Home closes any child window and loads the main URL in the main WebView.
            if (isChildWindow) {
                AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
            }
            webView.loadUrl(ac.getConfig().get(AppConfig.KEY_MAIN_URL));
        } else if (id == R.drawable.powerapp_invite) {
            // The invite text is the shop name, a resource message and a link carrying the shop
            // id; it is sent through a plain-text share intent.
            String smsMsg = ac.getConfig().get(AppConfig.KEY_SHOP_NAME) + getResources().getString(R.string.shop_message)
                    + "\nhttp://app.example/m/app.html?shop_id=" + AppConfig.SHOP_ID;

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, smsMsg);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, getResources().getText(R.string.send_to));
            startActivity(sendIntent);
        } else if (id == R.drawable.powerapp_scrap) {
            // Shares the main WebView's current URL, even while a child window is open.
            String eventUrl = webView.getUrl();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, eventUrl);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TITLE, getResources().getText(R.string.send_to));
            startActivity(sendIntent);
        } else if (id == R.drawable.powerapp_bacode) {
            AppManager.AppType type = am.getAppType();
            // The loading bar is hidden again in each callback through runOnUiThread, so the view
            // is changed on the UI thread.
            loadingBar.setVisibility(View.VISIBLE);

            if (type == AppManager.AppType.NEW_CAFE24) {
                dataLoader.requestLoginInfo(new ScriptRunner.ScriptCallback() {
                    @Override
                    public void onResult(final String result) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                            }
                        });

                        AppUtil.log(AppUtil.LogLevel.ERROR, "++selectAddress++");
                        AppUtil.log(AppUtil.LogLevel.ERROR, "JavaScript_Result:" + result);
                        PrefStore prefStore = new PrefStore(MainActivity.this);
                        if (result != null && !result.isEmpty()) {
                            try {
                                JsonTask task = new JsonTask(MainActivity.this);
                                // get() waits for the task's result; an exception here falls into
                                // the empty outer catch and nothing is shown.
                                String target = task.execute(result).get();
                                AppUtil.log(AppUtil.LogLevel.ERROR, "======================================");

                                try {
                                    // The text between the first pair of single quotes is
                                    // URL-decoded and parsed as JSON. For example,
                                    // f('%7B%22id%22%3A%22a%22%7D') yields {"id":"a"}.
                                    target = URLDecoder.decode(target.split("\\'")[1], "utf-8");

                                    JsonParser jsonParser = JsonParser.parse(target);


                                    JsonResult userInfo = jsonParser.getResult();

                                    // Six user fields are copied into preferences. A missing key
                                    // makes the chain throw, which lands in the inner catch and
                                    // shows the failure toast.
                                    prefStore.putString("PREF_LOGIN_ID", userInfo.get("id").toString());
                                    prefStore.putString("PREF_LOGIN_NICK", userInfo.get("nick").toString());
                                    prefStore.putString("PREF_LOGIN_NAME", userInfo.get("name").toString());
                                    prefStore.putString("PREF_LOGIN_GROUP", userInfo.get("group_name").toString());
                                    prefStore.putString("PREF_LOGIN_EMAIL", userInfo.get("email").toString());
                                    prefStore.putString("PREF_LOGIN_PHONE", userInfo.get("phone").toString());

                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_ID:" + prefStore.getString("PREF_LOGIN_ID", ""));
                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_NICK:" + prefStore.getString("PREF_LOGIN_NICK", ""));
                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_NAME:" + prefStore.getString("PREF_LOGIN_NAME", ""));
                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_GROUP:" + prefStore.getString("PREF_LOGIN_GROUP", ""));
                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_EMAIL:" + prefStore.getString("PREF_LOGIN_EMAIL", ""));
                                    AppUtil.log(AppUtil.LogLevel.ERROR, "PREF_LOGIN_PHONE:" + prefStore.getString("PREF_LOGIN_PHONE", ""));


                                    // A non-empty stored id opens the barcode LoginDialog for that
                                    // id; an empty id shows the same failure toast.
                                    if (!prefStore.getString("PREF_LOGIN_ID", "").equals("")) {
                                        barcodeDialog = new LoginDialog(MainActivity.this, prefStore.getString("PREF_LOGIN_ID", ""));
                                        barcodeDialog.setCancelable(true);
                                        barcodeDialog.show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.bacode_txt), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (Exception ex) {
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.bacode_txt), Toast.LENGTH_SHORT).show();

                                }
                                AppUtil.log(AppUtil.LogLevel.ERROR, "======================================");
                            } catch (Exception e) {
                            }
                        } else {
                            // With no login info, the six stored fields are cleared and a toast is
                            // shown.
                            prefStore.putString("PREF_LOGIN_ID", "");
                            prefStore.putString("PREF_LOGIN_NICK", "");
                            prefStore.putString("PREF_LOGIN_NAME", "");
                            prefStore.putString("PREF_LOGIN_GROUP", "");
                            prefStore.putString("PREF_LOGIN_EMAIL", "");
                            prefStore.putString("PREF_LOGIN_PHONE", "");

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.bacode_txt), Toast.LENGTH_SHORT).show();
                        }
                        AppUtil.log(AppUtil.LogLevel.ERROR, "--selectAddress--");
                    }
                });
            } else if (type == AppManager.AppType.CAFE24) {
                // For this type the raw result is taken as the login id itself, with no JSON step.
                dataLoader.requestLoginInfo(new ScriptRunner.ScriptCallback() {
                    @Override
                    public void onResult(final String result) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingBar.setVisibility(View.GONE);
                            }
                        });

                        if (result != null && !result.isEmpty() && !result.equals("")) {
                            PrefStore prefStore = new PrefStore(MainActivity.this);
                            prefStore.putString("PREF_LOGIN_ID", result);
                            if (!prefStore.getString("PREF_LOGIN_ID", "").equals("")) {
                                barcodeDialog = new LoginDialog(MainActivity.this, prefStore.getString("PREF_LOGIN_ID", ""));
                                barcodeDialog.setCancelable(true);
                                barcodeDialog.show();

                            } else
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.bacode_txt), Toast.LENGTH_SHORT).show();
                        } else {
                            PrefStore prefStore = new PrefStore(MainActivity.this);
                            prefStore.putString("PREF_LOGIN_ID", "");
                            prefStore.putString("PREF_LOGIN_NICK", "");
                            prefStore.putString("PREF_LOGIN_NAME", "");
                            prefStore.putString("PREF_LOGIN_GROUP", "");
                            prefStore.putString("PREF_LOGIN_EMAIL", "");
                            prefStore.putString("PREF_LOGIN_PHONE", "");
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.bacode_txt), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else if (id == R.drawable.powerapp_push) {
            // Request code 1000 lets onActivityResult show the push dialog when the history
            // activity returns RESULT_OK.
            Intent pushHistoryIntent = new Intent(this, am.getPushActivity());
            startActivityForResult(pushHistoryIntent, 1000);
        }
        else if (id == R.drawable.btn_search) {
            Toast.makeText(this, getResources().getString(R.string.smart_txt), Toast.LENGTH_LONG).show();
        } else if (id == R.drawable.alim) {
            // The alim button toggles the push dialog: it dismisses a visible one, otherwise it
            // builds and shows a new one.
            if (pushDialog != null && pushDialog.isShowing()) {
                pushDialog.dismiss();
            } else {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.push_dialog, null);

                int width = ViewGroup.LayoutParams.WRAP_CONTENT;
                int height = ViewGroup.LayoutParams.WRAP_CONTENT;

                // Creating the PopupWindow
                pushDialog = new PushDialog(this, layout, width, height);
                pushDialog.showPopup();
                pushDialog.setCloseOnOutside(false);
            }
        }
    }

    /**
     * Only shows the splash and starts the splash task here. The WebView and the rest of the UI
     * are built later from loadListener, so fields such as webView stay null until then.
     */
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Kept so the intent can be handled after the splash sequence rather than now.
        launchIntent = getIntent();

        loadingBar = findViewById(R.id.progress);

        // The splash fills the container over the layout's own views until loadListener removes
        // it.
        splashImage = new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splashImage.setBackgroundColor(Color.BLACK);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        splashImage.setLayoutParams(params);

        rootContainer = findViewById(R.id.fl_activity_main_container);
        rootContainer.addView(splashImage);


        // image loader configuration
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);
        // Universal Image Loader is set up here with default thread priority, one cached size per
        // image in memory, MD5-named disk files, a 50 MB (52,428,800 byte) disk cache and
        // last-in-first-out task order.
        config.threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.LIFO);

        ImageLoader.getInstance().init(config.build());

        // The loadListener callback drives the rest of startup.
        SplashTask splashtask = new SplashTask(this, splashImage, true);
        splashtask.setCallback(loadListener);
        splashtask.execute();
    }

    /**
     * Clears WebView history and cache on the way out. Errors from either call are ignored, so
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        AppUtil.log(AppUtil.LogLevel.ERROR, "onDestroy ++");
        try {
            if (webView != null) {
                webView.clearHistory();
                webView.clearCache(true);
            }
        } catch (Exception ex) {

        }
        super.onDestroy();
        AppUtil.log(AppUtil.LogLevel.ERROR, "onDestroy --");
    }

    /**
     * Chrome client for HTML5 fullscreen content. The supplied view is placed in a black container
     * on the window's decor view and the window goes fullscreen. The earlier requested orientation
     * is restored when the content is hidden.
     */
    public class FullscreenChromeClient extends WebChromeClient {
        private View customView;
        private FullscreenContainer customViewContainer;
        private android.webkit.WebChromeClient.CustomViewCallback customViewCallback;
        /**
         * Requested orientation saved when fullscreen content appears and restored in
         * onHideCustomView.
         */
        private int originalOrientation;

        private Activity activity = null;
        private final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        public FullscreenChromeClient(Activity activity) {
            super();
            this.activity = activity;
        }

        /**
         * Sets or clears FLAG_FULLSCREEN on the window. When clearing, the custom view's system UI
         * flags are reset to visible before the new attributes are applied.
         */
        private void setFullscreen(boolean enabled) {
            Window win = this.activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (enabled) {
                winParams.flags |= (bits);
            } else {
                winParams.flags &= (~bits);
                if (customView != null) {
                    customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            win.setAttributes(winParams);
        }

        /**
         * Black backdrop for the fullscreen view; it consumes every touch it receives, which keeps
         * taps from reaching the views beneath it.
         */
        private class FullscreenContainer extends FrameLayout {
            public FullscreenContainer(Context ctx) {
                super(ctx);
                setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
            }

            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                return true;
            }
        }

        /**
         * Reverses onShowCustomView: leaves fullscreen, detaches the container, clears the fields,
         * tells the WebView the view is gone and restores the orientation. It returns at once when
         * nothing is shown.
         */
        @Override
        public void onHideCustomView() {
            if (customView == null)
                return;

            setFullscreen(false);
            FrameLayout decorView = (FrameLayout) this.activity.getWindow().getDecorView();
            decorView.removeView(this.customViewContainer);
            this.customViewContainer = null;
            this.customView = null;
            customViewCallback.onCustomViewHidden();
            this.activity.setRequestedOrientation(originalOrientation);
        }

        /**
         * The orientation argument is ignored; both overloads share one path.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback customViewCallback) {
            onShowCustomView(view, customViewCallback);
        }

        /**
         * Only API 14 and later attach the view. A second request while one view is showing is
         * refused by reporting that view hidden at once.
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }

                this.originalOrientation = this.activity.getRequestedOrientation();

                FrameLayout decorView = (FrameLayout) this.activity.getWindow().getDecorView();
                this.customViewContainer = new FullscreenContainer(this.activity);
                // Both the content view and its container fill their parent, so the content covers
                // the whole decor view.
                this.customViewContainer.addView(view, layoutParams);
                decorView.addView(this.customViewContainer, layoutParams);

                this.customView = view;
                setFullscreen(true);
                this.customViewCallback = callback;
            }
            super.onShowCustomView(view, callback);
        }
    }

    /**
     * Back-key priority: child window history or close, then the push dialog, then main WebView
     * history, then a double press to exit. Back is consumed so the activity does not close
     * through the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (isChildWindow) {
                        if (childWebView.canGoBack()) {
                            childWebView.goBack();
                        } else {
                            AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
                        }
                    } else if (pushDialog != null && pushDialog.isShowing()) {
                        pushDialog.dismiss();
                    } else if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        long now = System.currentTimeMillis();
                        long gap = now - lastBackPressTime;
                        // Finishes when the gap is 0 to 2000 ms. A press at 10,000 ms followed by
                        // one at 11,500 ms (gap 1,500) exits; one at 12,500 ms (gap 2,500) shows
                        // the toast again and restarts the window.
                        if (0 <= gap && backPressDelay >= gap) {
                            finish();
                        } else {
                            lastBackPressTime = now;
                            Toast.makeText(this, getResources().getString(R.string.back_press), Toast.LENGTH_SHORT).show();
                        }
                    }
                    return true;
            }
        }
        // Any key other than back is reported as unhandled.
        return false;
    }

    /**
     * A new intent for the running activity goes through the same routing as the launch intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the legacy cookie sync and pauses the WebView, which is still null during the
        // splash.
        CookieSyncManager.getInstance().stopSync();

        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onResume() {
        AppUtil.log(AppUtil.LogLevel.ERROR, "onResume ++ ");

        super.onResume();
        if (webView != null)
            webView.onResume();

        // Ensures a coupon handler exists even before handleIntent has created one.
        if (couponManager == null) {
            couponManager = CouponHandlerFactory.create();
        }

        // A script queued in AppConfig runs once in the main WebView and is then cleared; with
        // none queued, the method returns early.
        String pendingScript = AppConfig.getInstance().getPendingScript();
        if (pendingScript == null || pendingScript.length() == 0) {
            return;
        }
        AppUtil.evaluateScript(webView, pendingScript, jsResultCallback);
        AppConfig.getInstance().setPendingScript(null);
        AppUtil.log(AppUtil.LogLevel.ERROR, "onResume -- ");

    }


    /**
     * Shared completion callback for evaluated scripts; it only logs the returned value.
     */
    private ValueCallback<String> jsResultCallback = new ValueCallback<String>() {
        public void logResult(String result) {
            AppUtil.log(AppUtil.LogLevel.DEBUG, "onReceiveValue : " + result);
        }

        @Override
        public void onReceiveValue(String value) {
            logResult(value);
        }
    };

    /**
     * Runs the coupon handler's login-check script in the main WebView; the returned value goes
     * only to the logging callback.
     */
    private void searchCouponCode() {
        AppUtil.log(AppUtil.LogLevel.DEBUG, "++ searchCouponCode ++");
        String loginCheckScript = couponManager.loginCheckScript();
        AppUtil.evaluateScript(webView, loginCheckScript, jsResultCallback);
        AppUtil.log(AppUtil.LogLevel.DEBUG, "-- searchCouponCode --");
    }

    /**
     * Appends ";myshop_" plus AppUtil's tag with newlines removed, then ";android_" plus the
     * version name, which is empty if the package lookup fails. Version 1.2 gives a suffix ending
     * ";android_1.2".
     */
    private void appendUserAgent() {
        String ua = webView.getSettings().getUserAgentString();
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            version = "";
        }

        String newUA = ua + ";" + "myshop_" + AppUtil.getUserAgentTag(MainActivity.this).replaceAll("\n", "") + ";" + "android_" + version;
        webView.getSettings().setUserAgentString(newUA);

        AppUtil.log(AppUtil.LogLevel.ERROR, "User-Agent : " + webView.getSettings().getUserAgentString());
    }

    /**
     * Methods exposed to page JavaScript as window.Android. The WebView calls them off the UI
     * thread, so view work is posted with runOnUiThread.
     */
    public class JsBridge {
        /**
         * Opens the gallery picker with request code 10002 for the buttons that showHTML puts in
         * place of file inputs.
         */
        @JavascriptInterface
        public void fileUpload() {
            AppUtil.log(AppUtil.LogLevel.ERROR, "++selectAddress++");
            openFilePicker();
            AppUtil.log(AppUtil.LogLevel.ERROR, "--selectAddress--");
        }

        @JavascriptInterface
        public void isLogin(String value) {
            AppUtil.log(AppUtil.LogLevel.ERROR, "isLogin : " + value);
            // Any value other than "success" sets loginChecked; "success" leaves the flag as it
            // was.
            if (!value.equals("success")) {
                loginChecked = true;
            }

        }

        @JavascriptInterface
        public void showHTML(String html) {
            AppUtil.log(AppUtil.LogLevel.ERROR, "++showHTML++");
            // Every file input is rewritten into a button that calls fileUpload. The result is
            // loaded with a fixed base URL so relative links still resolve.
            final String newHtml = html.replace("<input type=\"file\"",
                    "<input type=\"button\" onClick=\"javascript:window.Android.fileUpload();\" ");
            AppUtil.log(AppUtil.LogLevel.ERROR, newHtml);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.loadDataWithBaseURL("http://m.shop.example/", newHtml, "text/html", "utf-8", null);
                }
            });
            AppUtil.log(AppUtil.LogLevel.ERROR, "--showHTML--");
        }

        /**
         * Called by the check script in isFileTypeWorkaroundApplied when it finds a button
         * labelled as a file picker.
         */
        @JavascriptInterface
        public void isSuccessChangeFileType() {
            AppUtil.log(AppUtil.LogLevel.ERROR, "++ isSuccessChangeFileType ++");
            fileTypeChanged = true;
            AppUtil.log(AppUtil.LogLevel.ERROR, "-- isSuccessChangeFileType --");
        }
    }

    /**
     * Runs two scripts in sequence. The first stores all input elements in the page-global
     * inputarr; the second turns each file input into a button whose click alerts that attachment
     * is unsupported on this version. The second reads inputarr from the first, so their order
     * must stay.
     */
    final void injectFileTypeWorkaround() {
        AppUtil.log(AppUtil.LogLevel.DEBUG, "setAvoidFileUploadForKitkat ++ ");

        String inputAllTag = "javascript:inputarr = document.getElementsByTagName(\"input\");";
        AppUtil.evaluateScript(webView, inputAllTag, jsResultCallback);

        String inputTypeFile = "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"file\"){inputarr[i].type='button';inputarr[i].value='파일 선택';inputarr[i].onclick=function(){alert('안드로이드 킷캣 버전에서 파일첨부는 지원하지 않습니다.');};}}";
        AppUtil.evaluateScript(webView, inputTypeFile, jsResultCallback);
        AppUtil.log(AppUtil.LogLevel.DEBUG, "setAvoidFileUploadForKitkat --");
    }

    /**
     * Runs a page script that calls isSuccessChangeFileType when a rewritten button exists, then
     * returns fileTypeChanged as it stands at that moment. The flag is cleared in every
     * onPageFinished.
     */
    public boolean isFileTypeWorkaroundApplied() {

        AppUtil.log(AppUtil.LogLevel.DEBUG, "++ isSuccessAvoidFileUploadAtKitkat ++ ");
        String inputAllTag = "javascript:inputarr = document.getElementsByTagName(\"input\");";
        AppUtil.evaluateScript(webView, inputAllTag, jsResultCallback);

        String documentCompareText = "javascript:for(var i = 0; i < inputarr.length; i++){inputtype = inputarr[i].type; if(inputtype == \"button\"){if(inputarr[i].value == \"파일 선택\"){window.Android.isSuccessChangeFileType();}}}";
        AppUtil.evaluateScript(webView, documentCompareText, jsResultCallback);
        AppUtil.log(AppUtil.LogLevel.DEBUG, "-- isSuccessAvoidFileUploadAtKitkat -- ");
        return fileTypeChanged;
    }

    /**
     * WebViewClient shared by the main and child WebViews. It drives the coupon flow on page
     * events, the KitKat file-input workaround, the progress bar and LoadingState, and routes
     * non-web URLs to other apps.
     */
    class PageClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            AppUtil.log(AppUtil.LogLevel.ERROR, "onPageFinished : " + url);
            AppUtil.log(AppUtil.LogLevel.ERROR, "onPageFinished view.getUrl : " + view.getUrl());
            // Syncs cookies after every finished page.
            CookieSyncManager.getInstance().sync();

            if (couponManager != null) {
                String couponPage = couponManager.getCouponPath();

                // First coupon-page finish after the request: the loading dialog closes. If this
                // URL is the coupon page, the pending flag is cleared and the login check runs.
                if (couponRequested && pendingCouponPage) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (url.contains(couponPage)) {
                        pendingCouponPage = false;
                        searchCouponCode();
                    }
                }

                // While the page reports not logged in, each finished coupon page closes the
                // loading dialog and runs the check again.
                if (couponRequested && loginChecked && url.contains(couponPage)) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    searchCouponCode();
                }

                // Until a coupon result marks the page reloaded, a non-coupon or return-URL page
                // is checked for the join path, which leads back to the coupon page. On the coupon
                // page itself, the coupon script is injected when the config code is still
                // unhandled.
                if (couponRequested && !couponReloaded) {
                    if (!url.contains(couponPage) || url.contains("returnUrl")) {
                        if (couponManager.getJoinPath() != null && url.contains(couponManager.getJoinPath())) {
                            // after login, open the coupon page again
                            couponPage = AppConfig.getInstance().getConfig().get(AppConfig.KEY_MAIN_URL) + couponManager.getCouponPath();
                            webView.loadUrl(couponPage);
                        }
                    } else {
                        PrefStore prefStore = new PrefStore(MainActivity.this);
                        boolean received = prefStore.getBoolean("PREF_COUPON_RECEIVED", false);
                        String couponCode = AppConfig.getInstance().getConfig().get(AppConfig.KEY_COUPON_CODE);
                        String shownCode = prefStore.getString("PREF_COUPON_CODE", "");

                        // Same unhandled-code test as in showCouponDialog. couponSubmitted lets
                        // the alert's OK handler reload once if the result is not a success.
                        if (couponCode != null && couponCode.length() > 0 && !received && !couponCode.equals(shownCode)) {
                            couponSubmitted = true;
                            String js = couponManager.couponScript(couponCode);
                            AppUtil.evaluateScript(webView, js, jsResultCallback);
                        }
                    }
                }
                // loginChecked is cleared only after the steps above have used it for this coupon
                // page.
                if (couponRequested && loginChecked && url.contains(couponPage)) {
                    loginChecked = false;
                }
            }

            super.onPageFinished(view, url);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if(url.startsWith(AppConfig.getInstance().getConfig().get(AppConfig.KEY_MAIN_URL))
                        && !isFileTypeWorkaroundApplied() ){
                    injectFileTypeWorkaround();
                }
            }
            // At page end the progress bar hides, the file-type flag resets for the next page,
            // LoadingState is refreshed and marked loaded, and any leftover loading dialog closes.
            progressBar.setVisibility(View.GONE);

            fileTypeChanged = false;
            LoadingState.getInstance().refresh();
            LoadingState.getInstance().setLoaded(true);
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // LoadingState is marked not loaded at each page start and loaded again in
            // onPageFinished.
            LoadingState.getInstance().setLoaded(false);
            AppUtil.log(AppUtil.LogLevel.ERROR, "onPageStarted : " + url);
            progressBar.setVisibility(View.VISIBLE);

            // In a child window, store, phone, messaging, ispmobile and intent links are handed to
            // other apps here, and the store link also closes the child. onPageStarted cannot
            // cancel the load, so these branches only launch the external activity.
            if (isChildWindow) {
                if (url.startsWith("market://details?id=")) {
                    try {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(webIntent);

                        AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);

                    } catch (ActivityNotFoundException ignore) {
                    }
                } else if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") || url.startsWith("mms:")
                        || url.startsWith("mmsto:")) {
                    // Phone and messaging schemes open the matching system handler directly.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                } else if (url.contains("ispmobile://")) {
                    try {
                        // ispmobile links use request code 10003 so the child window closes when
                        // the app returns. If the app is missing, the store page opens with the
                        // same code.
                        Intent intent = parseBrowsableIntent(url);
                        startActivityForResult(intent, 10003);
                    } catch (ActivityNotFoundException e) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
                        startActivityForResult(marketIntent, 10003);

                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (url.startsWith("intent://")) {
                    try {
                        Intent intent = parseBrowsableIntent(url);
                        startActivityForResult(intent, 10005);
                    } catch (ActivityNotFoundException e) {
                        // Store fallback for an intent URL. From "...;package=com.x.y;end" the
                        // text from "package=" onward is taken, then characters 8 up to ";end"
                        // give "com.x.y".
                        String packageName = "";
                        int idx = url.indexOf("package=");
                        if (idx > -1) {
                            packageName = url.substring(idx);
                            idx = packageName.indexOf(";end");
                            if (idx > -1) {
                                packageName = packageName.substring(8, idx);
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("market://details?id=%s", packageName)));

                            startActivityForResult(intent, 10005);
                        }
                        e.printStackTrace();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                super.onPageStarted(view, url, favicon);
            }

            // On KitKat, main-URL pages get the file-input rewrite again 1 second after starting,
            // on top of the progress and finish checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (url.startsWith(AppConfig.getInstance().getConfig().get(AppConfig.KEY_MAIN_URL))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            injectFileTypeWorkaround();
                        }
                    }, 1000);
                }
            }

            // A coupon page that starts while the coupon prompt's loading dialog is up is marked
            // pending for onPageFinished. After a failed login check, a loading dialog is shown if
            // none is up.
            if (couponManager != null) {
                String couponPage = couponManager.getCouponPath();
                if (url.contains(couponPage)) {
                    if (couponRequested && loadingDialog != null) {
                        pendingCouponPage = true;
                    }
                }
                if (couponRequested && loginChecked && url.contains(couponPage)) {
                    if (loadingDialog == null) {
                        loadingDialog = LoadingDialog.show(MainActivity.this, "", "", true, false, null);
                    }
                }
            }
        }

        /**
         * Decides per URL whether the WebView loads it. http and https load normally, except the
         * zip-code search. Every other scheme is consumed (true) and sent to an external app, with
         * a store page as fallback for known payment and security apps that are not installed.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            AppUtil.log(AppUtil.LogLevel.DEBUG, "shouldOverrideUrlLoading : " + url);

            // An ad link opens its load_url parameter in an external viewer; without that
            // parameter the link is swallowed.
            if (url.startsWith("powerappad://powerappAD")) {
                Uri uri = Uri.parse(url);
                String adUrl = uri.getQueryParameter("load_url");
                Intent adIntent = new Intent(Intent.ACTION_VIEW);
                if (adUrl != null) {
                    try {
                        adIntent.setData(Uri.parse(adUrl));
                        startActivity(adIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            } else if (url.startsWith("lguthepay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("ispmobile")) {
                try {
                    // Unlike the child-window path, the store fallback here uses startActivity, so
                    // its return closes nothing.
                    Intent intent = parseBrowsableIntent(url);
                    startActivityForResult(intent, 10003);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kvp.jjy.MispAndroid320"));
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://") && url.contains("lottecard")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // The package is the text between the last "package=" and the first ";end";
                    // "...;package=a.b;end" gives "a.b".
                    String packageValue = url.substring(url.lastIndexOf("package=") + "package=".length(), url.indexOf(";end"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageValue));
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("mpocket.online.ansimclick")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kr.co.samsungcard.mpocket"));
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("vguardcheck://") || url.startsWith("vguardstart://") || url.startsWith("vguardend://")
                    || url.startsWith("ahnlabv3mobileplus") || url.startsWith("intent://mvaccine")) {
                try {
                    // Security-app schemes are launched as intents; only the mvaccine form gets a
                    // store fallback when no app handles it.
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.startsWith("intent://mvaccine")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.TouchEn.mVaccine.webs"));
                        startActivity(intent);
                    } else {
                        e.printStackTrace();
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("shinhan-sr-ansimclick") || url.contains("com.shcard.smartpay")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.shcard.smartpay"));
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.contains("hdcardappcardansimclick://")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hyundaicard.appcard"));
                    startActivity(intent);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("wallet")) {
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("samsungapps://ProductDetail/com.sec.android.wallet"));
                    startActivity(intent);
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("intent://")) {
                // Generic intent URLs close any child window first and then launch. On failure, a
                // few known package names get a store fallback and the rest are only logged.
                if (isChildWindow) {
                    AppUtil.evaluateScript(childWebView, "javascript:window.close();", jsResultCallback);
                }
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.contains("com.hanaskcard.paycla")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.hanaskcard.paycla"));
                        startActivity(intent);
                    } else if (url.contains("com.skp.android.paypin")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                        startActivity(intent);
                    } else if (url.indexOf("intent://citispayapp") > -1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.citibank.cardapp"));
                        startActivity(intent);
                    } else if (url.startsWith("intent://") && url.contains("payco")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.nhnent.payapp"));
                        startActivity(intent);
                    } else if (url.startsWith("intent://") && url.contains("droidx3web")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.nshc.droidx3web"));
                        startActivity(intent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("market://details?id=")) {
                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                // URLs containing "?url=searchZipCode" open the zip-code activity with the URL in
                // the "mUrl" extra instead of loading here.
                if (url.contains("?url=searchZipCode")) {
                    Intent i = new Intent(MainActivity.this, AppManager.getInstance().getZipCodeActivity());
                    i.putExtra("mUrl", url);
                    MainActivity.this.startActivity(i);
                    return true;
                }
                // Other web URLs return the base result, which lets the WebView load them itself.
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                // Any remaining scheme is tried as an intent; only one named scheme gets a store
                // fallback when nothing handles it.
                try {
                    Intent intent = parseBrowsableIntent(url);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.indexOf("paypin://") > -1) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.skp.android.paypin"));
                        startActivity(intent);
                    }
                    e.printStackTrace();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
    }

}
