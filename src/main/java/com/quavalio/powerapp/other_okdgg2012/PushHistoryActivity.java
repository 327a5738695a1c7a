/*
 * Shows the stored push notification history as a paged list in which entries can be selected and
 * deleted, opened and marked read, or shared to Kakao, Kakao Story, Facebook, Twitter or
 * Instagram. onCreate clears the badge and wires the views. LoadHistoryTask then sends the key
 * prefixes of all stored rows to the server to fill benefitMap, and afterwards calls reloadPage to
 * rebuild the list from page 0. loadPage appends further pages when the list is scrolled to its
 * end, guarded by the loading flag and totalCount. Each database step opens its own HistoryDb and
 * closes it when done. Sharing runs scripts in a hidden WebView for the Kakao services, opens a
 * web activity for Facebook and Twitter, and saves an image file to hand to Instagram.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.other_okdgg2012.adapter.PushAdapter;
import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;
import com.quavalio.powerapp.other_okdgg2012.data.PushItem;
import com.quavalio.powerapp.other_okdgg2012.util.AddressTask;
import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.FontUtil;
import com.quavalio.powerapp.other_okdgg2012.util.ForegroundTracker;
import com.quavalio.powerapp.other_okdgg2012.util.HttpHelper;
import com.quavalio.powerapp.other_okdgg2012.util.LoadingDialog;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;
import com.quavalio.powerapp.other_okdgg2012.util.ReadStatusTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the toolbar buttons and its own scroll listener for
 * paging.
 */
@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
public class PushHistoryActivity extends Activity implements View.OnClickListener, AbsListView.OnScrollListener {

    // Static so that LoadHistoryTask can reach the activity's context when it asks for the device
    // key.
    public static Context activityContext;
    // Hidden page that holds the share scripts. It is loaded once in initViews and driven by
    // shareItem.
    private WebView webView;
    private LoadingDialog progressDialog;
	// Recreated by every reloadPage call. It wraps the current items list, so the two are replaced
	// together.
	private PushAdapter adapter;
	private PushAdapter.PushItemListener adapterListener;
	
	// Rows loaded so far, possibly several pages. List positions index into this list.
	private ArrayList<PushItem> items;
	
    // Select-all state. It drives the select-all icon, and loadPage copies it into each new item
    // so later pages match it.
    private boolean 					allChecked = false;
	// Highest page number read so far. reloadPage expects it to equal the page it is given,
	// because it increments this field to read ahead.
	private int 						page = 0;
	// Set while loadPage runs, so onScroll does not start a second load of the same page.
	private boolean 					loading = false;
	// Row count from the last full query. Paging stops once items.size() reaches it.
	private int 						totalCount;
	// Key prefix to benefit text. It is filled by LoadHistoryTask before the first page is built
	// and stays null when no response arrived.
	private HashMap<String, String> 	benefitMap = null;

	// Last scroll state from onScrollStateChanged, read by onScroll.
	private int 						scrollState;
	// Subfolder of external storage where images for Instagram are saved.
	private final String 				appFolder = "/powerapp";
    
	private HistoryDb					dbHelper;

	private TextView 					editView, allCheckView, deleteView, completeView, closeView;
	private ListView 					listView;
	private Cursor 						cursor;
	
	// Binds the views and click handlers, sets up the share WebView and the notification prompt,
	// and builds the adapter listener. reloadPage depends on adapterListener and listView, so this
	// must run before any page is loaded.
	private void initViews(){

		listView = findViewById(R.id.lv_list);
		listView.setOnScrollListener(PushHistoryActivity.this);

		webView = findViewById(R.id.share_webview);
		
		editView = findViewById(R.id.pushHistoryActivity_tvEdit);
		editView.setOnClickListener(PushHistoryActivity.this);

		allCheckView = findViewById(R.id.pushHistoryActivity_tvAllCheck);
		allCheckView.setOnClickListener(PushHistoryActivity.this);

		deleteView = findViewById(R.id.pushHistoryActivity_tvDelete);
		deleteView.setOnClickListener(PushHistoryActivity.this);

		completeView = findViewById(R.id.pushHistoryActivity_tvComplete);
		completeView.setOnClickListener(PushHistoryActivity.this);

		closeView = findViewById(R.id.pushHistoryActivity_tvClose);
		closeView.setOnClickListener(PushHistoryActivity.this);

        // The share page runs its functions through javascript: commands, which need scripts
        // enabled.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Returning true tells the WebView this method handled the URL, so the WebView does
            // not load it. Returning false lets the WebView load the page itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isOwnProcessing = false;

                // An intent: URL is split at "#Intent;". For "intent:X#Intent;package=P;end;" the
                // app URL is "X", and if no app handles it the store page for "P" opens. Without
                // "#Intent;" the URL is left to the WebView.
                if ( url.startsWith("intent:") ) {
                    int start = "intent:".length();
                    int end = url.indexOf("#Intent;");
                    if ( end >= 0 ) {
                        String appUrl = url.substring(start, end);
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl));
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            // The package part runs from just after "#Intent;" to ";end;", or to
                            // the end of the URL when ";end;" is absent. The "package=" label is
                            // then stripped.
                            start = end + "#Intent;".length();
                            end = url.indexOf(";end;");
                            if ( end < 0 ) {
                                end = url.length();
                            }
                            String packageName = url.substring(start, end);
                            packageName = packageName.replaceAll("package=", "");

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
                            startActivity(intent);
                        }

                        isOwnProcessing = true;
                    }
                } else {
                    // Any other URL is offered to an installed app. If starting it fails, the
                    // Kakao schemes fall back to their store pages, and other URLs return false.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        isOwnProcessing = true;
                    } catch ( Exception exc ) {
                        if ( url.startsWith("kakaolink") ) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.talk"));
                            startActivity(intent);
                            isOwnProcessing = true;
                        } else if ( url.startsWith("kakaostory") ) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.kakao.story"));
                            startActivity(intent);
                            isOwnProcessing = true;
                        }

                    }
                }

                return isOwnProcessing;
            }
        });
        // Assets page that defines sendToImg, sendToText and send_kakao_story, which shareItem
        // calls.
        webView.loadUrl("file:///android_asset/share.html");

        // 알림
		if( new PrefStore( PushHistoryActivity.this ).getString( "PREF_ALIM_VALUE","N" ).equals("N") ) {
			// The prompt shows only while PREF_ALIM_VALUE is "N", which is also the value used
			// when the pref is unset. Tapping it closes the screen with result code 1000 and the
			// extra isNotiSettingY set to true.
			findViewById(R.id.pushHistoryActivity_notiSettingLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.pushHistoryActivity_ivSetting).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					findViewById(R.id.pushHistoryActivity_ivSetting).setBackgroundResource(R.drawable.alim_y);
					Intent data = new Intent(); 
					Bundle extras = new Bundle();
					extras.putBoolean("isNotiSettingY", true);
					data.putExtras(extras);
					setResult(1000, data);
					finish();
				}
			});
		} else {
			findViewById(R.id.pushHistoryActivity_notiSettingLayout).setVisibility(View.GONE);
			findViewById(R.id.pushHistoryActivity_ivSetting).setOnClickListener(null);
		}

        // Callbacks from the rows. A position is an index into the current items list.
        adapterListener = new PushAdapter.PushItemListener() {

            @Override
            public void onCheckToggled(int position) {
                // Flips the row's check and then rescans every loaded row, so the select-all icon
                // turns on only when all of them are checked.
                items.get(position).setChecked( !items.get(position).isChecked() );
                adapter.notifyDataSetChanged();

                // all items checked -> "select all" is on
                boolean everyChecked = true;
                for ( int i = 0; i < items.size(); i++ ) {
                    if ( !items.get(i).isChecked() ) {
                        everyChecked = false;
                        break;
                    }
                }
                allChecked = everyChecked;
                if ( allChecked ) {
                    ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_selectedCheckSquare);
                } else {
                    ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_emptySquare);
                }
            }

            // Opens a share menu in a focusable popup above the row. The menu hides the services
            // that are disabled in AppConfig.settings. Each remaining service calls shareItem with
            // its own site index.
            @Override
            public void onShareClicked(final int position, View anchor) {
                View shareView = LayoutInflater.from(PushHistoryActivity.this).inflate(R.layout.share_view, null);
                PopupWindow popup = new PopupWindow(shareView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
                popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                // show the popup just above the clicked view
                int[] location = new int[2];
                anchor.getLocationInWindow(location);
                // No gravity places the popup by absolute window coordinates, 42dp above the
                // anchor's top. At 480 dpi that is 126 px.
                popup.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - (int) dpToPx(42.0F));

                // The site indexes are 0 Kakao, 1 Kakao Story, 2 Facebook, 3 Twitter and 4
                // Instagram. shareItem branches on the same numbers.
                LinearLayout kakaoLayout = shareView.findViewById(R.id.kakao_linear);
                LinearLayout storyLayout = shareView.findViewById(R.id.story_linear);
                LinearLayout facebookLayout = shareView.findViewById(R.id.facebook_linear);
                LinearLayout twitterLayout = shareView.findViewById(R.id.tw_linear);
                LinearLayout instagramLayout = shareView.findViewById(R.id.insta_linear);

                if ( AppConfig.settings.get(AppConfig.USE_KAKAO).equals("false") ) {
                    kakaoLayout.setVisibility(View.GONE);
                }
                if ( AppConfig.settings.get(AppConfig.USE_FACEBOOK).equals("false") ) {
                    facebookLayout.setVisibility(View.GONE);
                }
                if ( AppConfig.settings.get(AppConfig.USE_TWITTER).equals("false") ) {
                    twitterLayout.setVisibility(View.GONE);
                }
                if ( AppConfig.settings.get(AppConfig.USE_KAKAO_STORY).equals("false") ) {
                    storyLayout.setVisibility(View.GONE);
                }
                if ( AppConfig.settings.get(AppConfig.USE_KAKAO_STORY).equals("false") ) {
                    storyLayout.setVisibility(View.GONE);
                }
                // Instagram shares an image, so it is hidden when the row has no image URL.
                if ( AppConfig.settings.get(AppConfig.USE_INSTAGRAM).equals("false")
                        || items.get(position).getImageUrl() == null
                        || items.get(position).getImageUrl().isEmpty() ) {
                    instagramLayout.setVisibility(View.GONE);
                }
                // Kakao sharing also needs the share app key, so an empty key hides it too.
                if ( AppConfig.settings.get(AppConfig.SHARE_APP_KEY).isEmpty() ) {
                    kakaoLayout.setVisibility(View.GONE);
                }

                kakaoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 0);
                    }
                });
                storyLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 1);
                    }
                });
                facebookLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 2);
                    }
                });
                twitterLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 3);
                    }
                });
                instagramLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareItem(position, 4);
                    }
                });
            }

            // Opens the row's target through AddressTask. The prefix passed on is the key up to
            // the first "|", or "" when the key has none. MarkReadHandler marks the row read when
            // the task reports success.
            @Override
            public void onItemClicked(int position) {
                int id = items.get(position).getId();
                String key = items.get(position).getKey();
                String keyPrefix = key.contains("|") ? key.substring(0, key.indexOf("|")) : "";
                AddressTask task = new AddressTask(PushHistoryActivity.this, items.get(position).getLoadUrl(), id, keyPrefix);
                task.setHandler(new MarkReadHandler(position));
                task.start();
            }
        };
	}

    private void reloadPage( int firstPage ) {
        // A new list and a new adapter drop every earlier row and check state.
        items = new ArrayList<PushItem>();
        adapter = new PushAdapter( PushHistoryActivity.this, items, adapterListener );
        adapter.setCloseView(closeView);
        listView.setAdapter(adapter);

        // Counted first so that the read-ahead check below compares against a fresh total.
        countItems();
        loadPage(firstPage);

        if (items.size() != 0) {
            findViewById(R.id.activityPushHistory_tvEmptyMessage).setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // When more rows remain, one more page is read at once. For example, page 0 is loaded,
            // page becomes 1, and page 1 is appended.
            if (totalCount > items.size()) {
                page++;
                loadPage(page);
            }
        } else {
            listView.setVisibility(View.GONE);
            findViewById(R.id.activityPushHistory_tvEmptyMessage).setVisibility(View.VISIBLE);
        }
    }

    // JSONObject.quote wraps the value in double quotes and escapes quotes, backslashes and
    // control characters, so it can sit in the script call as a literal. String.valueOf turns null
    // into the text "null".
    private static String toJsString(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    // densityDpi is kept as a float so the ratio is not truncated. At 240 dpi, 42 dp gives 42 ×
    // 1.5 = 63 px.
    private float dpToPx(float dp) {
        float densityDpi = getResources().getDisplayMetrics().densityDpi;
        return dp * (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    // Shares row pos to the service given by siteIndex, using the numbers from onShareClicked. A
    // ReadStatusTask with the row key and site index is started first, whatever the outcome of the
    // share.
    private void shareItem(int pos, int siteIndex) {
        ReadStatusTask readStatusTask = new ReadStatusTask(items.get(pos).getKey(), siteIndex);
        readStatusTask.execute();

        String snsTitle = items.get(pos).getTitle()+"\n"+items.get(pos).getMessage();
        // The content is title, message and link, each on its own line. The link is the row's
        // share URL, or DEFAULT_URL from AppConfig when the row has none.
        String snsContent = items.get(pos).getTitle() + "\n" + items.get(pos).getMessage() + "\n";
        String linkUrl = "";

        if ( items.get(pos).getShareUrl() != null && !items.get(pos).getShareUrl().isEmpty() ) {
            snsContent += items.get(pos).getShareUrl();
            linkUrl = items.get(pos).getShareUrl();
        } else {
            String defaultUrl = AppConfig.getInstance().getConfig().get(AppConfig.DEFAULT_URL);
            snsContent += defaultUrl;
            linkUrl += defaultUrl;
        }

        if ( siteIndex == 0 ) {

            // URL 인코딩
            if ( items.get(pos).getImageUrl() != null && !items.get(pos).getImageUrl().isEmpty() ) {

                // If encoding fails, the exception is dropped and the content stays unencoded.
                try {
                    snsContent = URLEncoder.encode(snsContent, "UTF-8");

                } catch ( Exception exc ) {
                }

                // With an image, the Kakao script gets the app key, the encoded content, the image
                // URL, the date and the benefit text, each quoted by toJsString. The script's
                // return value goes to resultCallback, which ignores it.
                final String command = "javascript:sendToImg(" + toJsString(AppConfig.settings.get(AppConfig.SHARE_APP_KEY)) +
                        "," + toJsString(snsContent) + "," + toJsString(items.get(pos).getImageUrl()) +
                        "," + toJsString(items.get(pos).getRegDate()) + "," + toJsString(items.get(pos).getBenefit()) + ")";

                AppUtil.evaluateScript(webView, command, resultCallback);
            } else {

                try {
                    snsContent = URLEncoder.encode(snsContent, "UTF-8");

                } catch ( Exception exc ) {
                }

                final String command = "javascript:sendToText(" + toJsString(AppConfig.settings.get(AppConfig.SHARE_APP_KEY)) +
                        "," + toJsString(snsContent) + ")";

                AppUtil.evaluateScript(webView, command, resultCallback);
            }
        } else if ( siteIndex == 1 ) {
            // Kakao Story gets the link plus the encoded title-and-message text, the title and the
            // message. If any encoding fails, all three fall back to their raw values. The image
            // URL is passed unencoded.
            String encodedText;
            String encodedTitle;
            String encodedMessage;
            try {
                encodedText = URLEncoder.encode(snsTitle, "UTF-8");
                encodedTitle = URLEncoder.encode(items.get(pos).getTitle(), "UTF-8");
                encodedMessage = URLEncoder.encode(items.get(pos).getMessage(),"UTF-8");
            } catch ( Exception exc ) {
                encodedTitle = items.get(pos).getTitle();
                encodedMessage = items.get(pos).getMessage();
                encodedText = snsTitle;
            }
            final String command = "javascript:send_kakao_story("+toJsString(linkUrl)+","+toJsString(encodedText)+","+toJsString(encodedTitle)+","+toJsString(encodedMessage)+","+toJsString(items.get(pos).getImageUrl())+")";
            AppUtil.evaluateScript( webView, command, resultCallback );
        } else if ( siteIndex == 2 ) {

            try {

                // Facebook's sharer takes only the encoded link. It opens in the app's web
                // activity, which receives the URL as the "mUrl" extra.
                String snsUrl = "https://www.facebook.com/sharer.php?u=" + URLEncoder.encode(linkUrl, "UTF-8");
                Intent intent = new Intent( this, AppManager.getInstance().getWebActivity() );
                intent.putExtra("mUrl", snsUrl);
                this.startActivity(intent);

            } catch ( Exception exc ) {
            }

        } else if ( siteIndex == 3 ) {

            try {

                String encodedContent;
                // From KitKat on, the text is encoded twice. A space becomes "+" after one pass
                // and "%2B" after two. Below KitKat it is encoded once.
                if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ) {
                    encodedContent = URLEncoder.encode(snsContent, "UTF-8");
                } else {
                    encodedContent = URLEncoder.encode(URLEncoder.encode(snsContent, "UTF-8"), "UTF-8");
                }

                String snsUrl = "https://www.twitter.com/share?text=" + encodedContent;

                Intent intent = new Intent( this, AppManager.getInstance().getWebActivity() );
                intent.putExtra("mUrl", snsUrl);
                this.startActivity(intent);

            } catch ( Exception exc ) {
            }

        } else {

            // Instagram: download the image first, then share it
            new DownloadImageTask().execute(items.get(pos).getImageUrl());
        }

    }

    // Runs on the thread that created it. It remembers the list position that was clicked, because
    // the message carries the database id in arg1.
    public class MarkReadHandler extends Handler {
        private int position;

        private MarkReadHandler( int position_ ) {
            position = position_;
        }

        @Override
        public void handleMessage( Message msg ) {
            // Only what == 0 counts as success. The row is then set to "Y" both in the database,
            // by id, and in the loaded item, so the list redraws without a reload.
            if ( msg.what == 0 ) {
                dbHelper = new HistoryDb(PushHistoryActivity.this);
                dbHelper.open();

                AppUtil.log( AppUtil.LogLevel.ERROR, "mDatabaseId : "+msg.arg1+" , Position:"+msg.arg2);

                dbHelper.updateCheckYn( msg.arg1, "Y" );
                dbHelper.close();

                items.get(position).setCheckYn( "Y" );
                adapter.notifyDataSetChanged();
            }
        }
    }


    // Sets the stored badge count and the launcher badge to 0. It runs from onCreate and again on
    // every onResume.
    private void resetBadge( Context context_ ) {
        // 배지 초기화.

        PrefStore prefStore = new PrefStore( context_ );
        prefStore.putInt("PREF_BADGE_COUNT", 0);

        AppUtil.setBadgeCount( context_, 0 );
    }

    /**
	 * 편집모드 On / Off
	 * @param editEnable
	 */
	private void setEditMode( boolean editEnable ) {
		// Normal mode shows edit and close, while edit mode shows select-all, delete and complete.
		// The two sets are never visible together.
		int normalControlsVisibility = editEnable?View.GONE : View.VISIBLE;
		int editControlsVisibility = editEnable?View.VISIBLE: View.GONE;
		editView.setVisibility(normalControlsVisibility);
		closeView.setVisibility(normalControlsVisibility);
		allCheckView.setVisibility(editControlsVisibility);
		deleteView.setVisibility(editControlsVisibility);
		completeView.setVisibility(editControlsVisibility);
		
		adapter.setEditMode(editEnable);
		adapter.notifyDataSetChanged();
	}
	
	// Gives all five toolbar text views the title font loaded by FontUtil.
	private void applyTypeface() {
		Typeface typeface = FontUtil.load( this, FontUtil.FontType.TITLE_FONT );
		editView.setTypeface(typeface);
		allCheckView.setTypeface(typeface);
		completeView.setTypeface(typeface);
		deleteView.setTypeface(typeface);
		closeView.setTypeface(typeface);
	}
		
	// Handles the five toolbar buttons by view id.
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if ( viewId == R.id.pushHistoryActivity_tvEdit ) { // Edit 진입
			// Edit mode is refused with a toast when nothing is loaded, or before the first load
			// has created the list.
			if ( items != null && items.size() != 0 ) {
				setEditMode( true );
			} else {
				Toast.makeText(this, getResources().getString(R.string.pushHistoryActivity_emptyToastTxt) , Toast.LENGTH_SHORT).show();
			}
		} else if ( viewId == R.id.pushHistoryActivity_tvAllCheck ) { // 전체선택
			// Sets every loaded row to the new state. Rows loaded later pick it up through
			// loadPage.
			allChecked = !allChecked;
            if ( allChecked ) {
                ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_selectedCheckSquare);
            } else {
                ((TextView)findViewById(R.id.pushHistoryActivity_tvAllCheck)).setText(R.string.fontAwesome_emptySquare);
            }

			for ( int i = 0; i < items.size(); i++ ) {
				items.get(i).setChecked( allChecked );			
			}
			adapter.notifyDataSetChanged();
		} else if ( viewId == R.id.pushHistoryActivity_tvDelete ) { // Delete
			// Collects the ids of checked rows among those loaded. Rows not yet paged in cannot be
			// selected, so they are never deleted here.
			ArrayList<Integer> ids = new ArrayList<Integer>();
			for ( int i = 0; i < items.size(); i++ ) {
				if ( items.get(i).isChecked() ) {
					ids.add(items.get(i).getId());
				}
			}
			int counter = ids.size();

			// 선택한 항목이 존재하지 않을경우
			if ( counter == 0 ) {
				Toast.makeText(this, getResources().getString(R.string.pushHistoryActivity_selectDeleteTxt) , Toast.LENGTH_SHORT).show();
			} else {

				dbHelper = new HistoryDb(PushHistoryActivity.this);
				dbHelper.open();
				for ( int i = 0; i < counter ; i++) {
					int intId = ids.get(i);
					AppUtil.log( AppUtil.LogLevel.ERROR, intId+"");					
					dbHelper.delete( intId );
				}
				dbHelper.close();
				// After deleting, paging restarts from page 0. reloadPage relies on the page field
				// matching its argument.
				page = 0;
				
				reloadPage(page);
				// The count is put in front of the message text, for example "3" plus the message.
				// Clicking complete afterwards leaves edit mode and clears all checks.
				Toast.makeText(this, counter+getResources().getString(R.string.pushHistoryActivity_deleteCompleteTxxt) , Toast.LENGTH_SHORT).show();

				// 삭제 후 편집모드 닫기
				completeView.callOnClick();
			}
			
		} else if ( viewId == R.id.pushHistoryActivity_tvComplete ) { // 편집모드 닫기
			setEditMode(false);
			// Setting the flag to true and then clicking select-all flips it to false, which
			// clears every check and shows the empty icon.
			allChecked = true;
			allCheckView.performClick();
		} else if ( viewId == R.id.pushHistoryActivity_tvClose ) { //창 닫기
			finish();
		}
	}
	
	// Appends one page from queryPage to items, and uses benefitMap to fill in each row's benefit.
	// The loading flag is held for the duration, so onScroll does not start another load.
	private void loadPage(int page) {
		loading = true;
		dbHelper = new HistoryDb( PushHistoryActivity.this );
		dbHelper.open();
		
		cursor = dbHelper.queryPage( String.valueOf( page ) );		
		while ( cursor.moveToNext() ) {
			String intentKey = cursor.getString(cursor.getColumnIndex("key"));
			// "|" 앞부분만 사용
			if ( intentKey.contains( "|" ) ) {
				// split takes a regex, and "[|]" matches a literal bar, for example "A|B" gives
				// "A". A bare "|" is an empty alternation that would split between every
				// character.
				String[] splits = intentKey.split("[|]");
				intentKey = splits[0];
			}
			
			PushItem item = new PushItem();
			item.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			item.setCheckYn(cursor.getString(cursor.getColumnIndex("check_yn")));
           	// The benefit is looked up by the prefix before "|", or by the whole key when there is
           	// no bar. It is skipped if the server map was never built.
           	if ( intentKey != null && benefitMap != null ) {
                item.setBenefit(benefitMap.get(intentKey));
            }
			// The item stores the full key, while keyPrefix stores the part used for the lookup.
			item.setKey(cursor.getString(cursor.getColumnIndex("key")));
			item.setLoadUrl(cursor.getString(cursor.getColumnIndex("loadurl")));
			item.setMessage(cursor.getString(cursor.getColumnIndex("msg")));
			item.setKeyPrefix( intentKey );
			item.setRegDate( cursor.getString( cursor.getColumnIndex("regdate")) );
			item.setChecked(allChecked);
			item.setTitle( cursor.getString(cursor.getColumnIndex("title")) );
			item.setImageUrl( cursor.getString(cursor.getColumnIndex("imgurl")) );
			items.add(item);
		}

		cursor.close();
		dbHelper.close();

		adapter.notifyDataSetChanged();
		loading = false;
	}

	// Updates totalCount with a full query. reloadPage and onScroll use it to tell whether more
	// rows remain.
	private void countItems() {
		dbHelper = new HistoryDb( PushHistoryActivity.this );
		dbHelper.open();
		
		cursor = dbHelper.queryAll();
		// The total is the number of rows the cursor returns.
		totalCount = cursor.getCount();
		
		cursor.close();
		dbHelper.close();
	}
	
	// Order matters: the layout must be set before initViews finds views, and the views must exist
	// before fonts are applied. LoadHistoryTask comes last because its onPostExecute calls
	// reloadPage, which needs the listener built in initViews.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.common_activity2);
		activityContext = PushHistoryActivity.this;

		// 배지 초기화
		resetBadge( PushHistoryActivity.this );

		initViews();
		applyTypeface();

		LoadHistoryTask task = new LoadHistoryTask();
		task.execute();
	}

    // The foreground flag is cleared while this screen is paused and set again on resume.
    @Override
    public void onPause() {
        ForegroundTracker.getInstance().setForeground( false );

        super.onPause();
    }

    // The badge is cleared on every return to the screen, not only on first open.
    @Override
    public void onResume() {
        ForegroundTracker.getInstance().setForeground( true );

        super.onResume();

        // 배지 초기화
        resetBadge(this);
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		boolean loadEnable = firstVisibleItem + visibleItemCount >= totalItemCount;
		// The last visible row has reached the end, e.g. first 10 plus 8 visible is at least 18
		// rows. Loading also needs the list to be scrolling, not idle, and rows
		// to remain. The loading flag blocks re-entry while a page is being read.
		if ( !loading && loadEnable ) {
			// 끝까지 스크롤하면 다음 페이지 로드
			if ( scrollState != SCROLL_STATE_IDLE && totalCount > items.size() ) {
				// The page number is advanced before loading, so loadPage reads the next unread
				// page.
				page++;
				loadPage( page );
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Kept for onScroll, whose own arguments do not include the scroll state.
		this.scrollState = scrollState;
	}

    // Receives the results of the share scripts. Each result is discarded.
    private ValueCallback<String> resultCallback = new ValueCallback<String>() {
        @Override
        public void onReceiveValue(String s) {
            handleValue( s );
        }
        public void handleValue(String s) {
            // script result is not used
        }
    };

    // Three steps on two threads. onPreExecute shows the dialog and opens the cursor on the UI
    // thread. doInBackground reads the keys, calls the server and builds benefitMap. onPostExecute
    // hides the dialog and builds page 0, so benefits exist before the first rows are made.
    private class LoadHistoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Any dialog still showing from an earlier run is dismissed before a new one is shown.
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}

			progressDialog = LoadingDialog.show(PushHistoryActivity.this, "", "",true,  false, null);
            
            dbHelper = new HistoryDb( PushHistoryActivity.this );
            dbHelper.open();

            // The cursor opened here is read and closed in doInBackground, so the count reflects
            // the rows that are read there.
            cursor = dbHelper.queryAll();
            totalCount = cursor.getCount();
		}
		@Override
		protected Void doInBackground(Void... params) {

            // Push Key 목록 가져오기
            ArrayList<String> keys = new ArrayList<String>();
            while ( cursor.moveToNext() ) {
                String key = cursor.getString(cursor.getColumnIndex("key"));
                // A key without "|" adds an empty prefix, so keys keeps one entry per row, in
                // cursor order, duplicates included.
                String keyPrefix = "";
                if ( key.contains( "|" ) ) {
                    keyPrefix = key.substring(0, key.indexOf("|") );
                }
                keys.add(keyPrefix);
            }
            // Prefixes are joined with "|" and the leading bar is dropped. For "A" and "B" the
            // loop gives "|A|B", which becomes "A|B".
            String rkey = "";
            for ( int i=0; i<keys.size(); i++ ) {
                rkey += "|" + keys.get(i);
            }

            if ( rkey.length() > 1 ) {
                rkey = rkey.substring(1);
            }

            cursor.close();
            dbHelper.close();

			AppUtil.log( AppUtil.LogLevel.INFO, "pushBenefitTask url", "http://shop-api.example/API/app_info.html" );

			HttpHelper pushBenefitHttpHelper = new HttpHelper();
			List<NameValuePair> pushBenefitItemParams = new ArrayList<NameValuePair>();
			pushBenefitItemParams.add(new BasicNameValuePair("admin_id", AppConfig.adminId));
			pushBenefitItemParams.add(new BasicNameValuePair("type", "GET_PUSH_BENEFIT"));
			// Sent with the admin id and the request type GET_PUSH_BENEFIT. This uses the static
			// context set in onCreate.
			pushBenefitItemParams.add(new BasicNameValuePair("ddk", AppUtil.getDeviceKey(PushHistoryActivity.activityContext)));

			String pushBenefitResult = null;
			try {
				pushBenefitItemParams.add(new BasicNameValuePair("rkey", rkey));
                AppUtil.log( AppUtil.LogLevel.ERROR, "rkey : " + rkey );
				pushBenefitResult = pushBenefitHttpHelper.request( "http://shop-api.example/API/app_info.html", HttpHelper.POST, pushBenefitItemParams );

				if ( pushBenefitResult != null ) {
                    AppUtil.log( AppUtil.LogLevel.ERROR, "response : " + pushBenefitResult);
					JSONObject pushBenefitResultObj = new JSONObject( pushBenefitResult );
					// 수신여부
					boolean result = pushBenefitResultObj.getBoolean("result");
                    // The map is rebuilt only when a response arrived. If "result" is false
                    // it stays empty, and if "result" is missing the JSONException leaves it as
                    // it was.
                    benefitMap = new HashMap<String, String>();

					if ( result ) {
						// 결 과 DATA
						JSONObject dataObj = pushBenefitResultObj.getJSONObject("data");
						// Each prefix is read from "data". A text value of "null" is stored as an
						// empty string. A prefix that is missing throws, is skipped, and stays out
						// of the map.
						if ( dataObj.length() > 0 ) {
                            for ( int i=0; i<keys.size(); i++ ) {
                                try {
                                    String benefitStr = dataObj.getString(keys.get(i));
                                    if ( benefitStr.equals("null") ) {
                                        benefitStr = "";
                                    }
                                    benefitMap.put(keys.get(i), benefitStr);
                                } catch ( JSONException exc ) {
                                }
                            }
						}
                    }
				}
			} catch (JSONException exc ) {
                // A malformed response or a missing "result" or "data" lands here. The trace is
                // printed and the load goes on.
                exc.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if ( progressDialog != null ) {
				progressDialog.dismiss();
			}

            // Page 0 is rebuilt after the request whatever its outcome. Without a response, rows
            // are built without benefits.
            page = 0;
            reloadPage(page);
		}
	}

	// File download
    private class DownloadImageTask extends AsyncTask< String, Void, Void > {

        /**
         * Time stamp used as the file name, in the pattern yyyyMMdd_HHmmss. It is set in
         * doInBackground and read in onPostExecute to rebuild the same path.
         */
        private String fileName;

        @Override
        protected Void doInBackground(String... params) {
            // Saves the image at the given URL as a .jpg under appFolder on external storage. The
            // folder is created first if needed.
            String folderPath = Environment.getExternalStorageDirectory().toString() + appFolder;

            // 폴더 생성
            File pathFile = new File(folderPath);
            if ( !pathFile.exists() ) {
                pathFile.mkdirs();
            }

            //이미지 이름 지정 (yyyyMMdd_HHmmss.jpg)
            SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA);
            Date date = new Date();
            fileName = sdfNow.format(date);

            //이미지 URL 지정
            String imageurl = params[0];
            //파일 위치 지정 ,  파일풀경로( 폴더+이미지이름)

            String filePath = folderPath + "/" + fileName +".jpg";
            try {
                //URL 주소 가져옴
                URL url = new URL(imageurl);
                //접속
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //파일 용량 확인후 , 파일용량만큼의 배열 (용량을 모르면 기본 크기)
                int contentLength = conn.getContentLength();
                // getContentLength returns -1 when the size is unknown, so an 8192-byte buffer is
                // used then. A known size lets a single read take the whole body.
                byte[] buffer = new byte[contentLength > 0 ? contentLength : 8192];
                //파일 읽어오기
                InputStream is = conn.getInputStream();
                //파일 가져올 위치
                File file = new File(filePath);
                FileOutputStream fos = new FileOutputStream(file);

                int read ;
                // read returns -1 at the end of the stream. It never returns 0 here, because the
                // buffer is never empty.
                while( ( read = is.read(buffer) ) > 0 ) {
                    fos.write(buffer, 0, read);
                }
                is.close();
                fos.close();
                conn.disconnect();

            } catch(Exception ex) {
                // A failed download is only printed. onPostExecute still runs with the same path.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            String folderPath = Environment.getExternalStorageDirectory().toString() + appFolder;
            File imageFile = new File( folderPath + "/" + fileName +".jpg");

            // Asks the media scanner to index the new file so that other apps can see it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));

            //인스타그램 공유
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/*");

            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
            // Restricting the send to the Instagram package limits the query below to its
            // activities.
            sendIntent.setPackage("com.instagram.android");
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);

            boolean hasInstagram = false;
            // The first activity whose package starts with the Instagram name is made the explicit
            // target. If none is found, the store page opens instead.
            for (ResolveInfo resInfo : resInfoList) {
                String packageName = resInfo.activityInfo.packageName;
                if ( packageName.startsWith("com.instagram.android") ) {
                    sendIntent.setClassName(resInfo.activityInfo.packageName, resInfo.activityInfo.name);
                    hasInstagram = true;
                    break;
                }
            }

            if ( hasInstagram ) {
                startActivity(sendIntent);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.instagram.android")));
            }

        }
    }


}
