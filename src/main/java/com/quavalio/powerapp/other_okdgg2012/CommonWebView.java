/*
 * Shows a web page in a WebView, using launch extras for the title, the URL and an ad flag, with a
 * close button in the top bar. UrlHandlerClient routes link clicks: ad links open their load_url
 * target in another app, web and javascript URLs stay in this WebView, and other schemes go to an
 * external activity. When the page asks for a file, a chooser combines camera apps and the image
 * picker. The pending callback and the camera output file are kept in fields until
 * onActivityResult under request code 10001 returns one URI. JavaScript alert and confirm calls
 * appear as native dialogs.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class CommonWebView extends Activity implements View.OnClickListener {

    private WebView webView;
    
    private ImageView closeButton;

    private TextView titleView;

    protected Intent launchIntent;

	/**
	 * Upload callback for the open chooser request. It is cleared after a result is delivered, so
	 * each request gets one answer.
	 */
	private ValueCallback<Uri> fileCallback;

	public File photoFile;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 10001) {
				if (fileCallback != null) {
					Uri results = null;
					if (data != null && resultCode == RESULT_OK) {
						results = data.getData();
					}
					// The camera writes to photoFile, and the picker returns a URI in data. If the
					// photo file exists it is used; otherwise the picker URI is passed on, which
					// may be null.
					if (photoFile.exists()) {
						fileCallback.onReceiveValue(Uri.fromFile(photoFile));
						fileCallback = null;
					} else {
						fileCallback.onReceiveValue(results);
						fileCallback = null;
					}
				}
			}
		} else if (requestCode == 10001 && fileCallback != null) {
			fileCallback.onReceiveValue(null);
			fileCallback = null;
		}
	}    
	
    @Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_close:
			finish();
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.commonview);

        launchIntent = getIntent();
        final String mTitle = launchIntent.getExtras().getString("mTitle");
        String mUrl = launchIntent.getExtras().getString("mUrl");
        // isAd defaults to false when the extra is absent.
        boolean mIsAd = launchIntent.getExtras().getBoolean("isAd", false);
        titleView = findViewById(R.id.text_top);
        titleView.setText(mTitle);
        
        

        TextView ad_Text = findViewById(R.id.text_make);
        ad_Text.setVisibility(View.GONE);
        
       

        // Ad mode shows the extra label, blanks both labels, sets them to 25sp, makes the title
        // black and paints the bar light gray.
        if(mIsAd) {
            ad_Text.setVisibility(View.VISIBLE);        	
        	ad_Text.setText("");
        	ad_Text.setTextSize(25);
        	titleView.setTextSize(25);
        	titleView.setText("");
        	titleView.setTextColor(Color.BLACK);
        	
        	
        	RelativeLayout naviLayout = findViewById(R.id.navigationbar);
        	naviLayout.setBackgroundColor(Color.parseColor("#E8E8E8"));
         	
        }


        webView = findViewById(R.id.common_webview);
        
        webView.loadUrl(mUrl);

		closeButton = findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);

		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is on, but pages loaded from file URLs cannot read other files or
		// cross-origin content.
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setWebViewClient(new UrlHandlerClient());
		webView.setWebChromeClient(new WebChromeClient() {

			private void launchFileChooser(ValueCallback<Uri> filePathCallback) {
				fileCallback = filePathCallback;
				// The photo goes into a folder named test at the external storage root, which is
				// created if missing. The file name uses the current time in milliseconds, as
				// photo_<millis>.jpg, so each request gets a new file.
				File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "test");
				if(!folder.exists()) {
					folder.mkdir();
				}
				photoFile = new File(folder, "photo_" + (new Date()).getTime() + ".jpg");

				List<Intent> intentList = new ArrayList<Intent>();

				// 카메라.. 
				Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// One explicit capture intent is built for each installed camera activity, and
				// each is told to write into photoFile.
				List<ResolveInfo> camList = getPackageManager().queryIntentActivities(captureIntent, 0);
				for (ResolveInfo info : camList) {
					Intent intent = new Intent(captureIntent);
					intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
					intent.setPackage(info.activityInfo.packageName);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
					intentList.add(intent);
				}

				Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
				fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
				fileIntent.setType("image/*");
				// The image picker is the chooser's main intent, and the camera intents appear
				// beside it through EXTRA_INITIAL_INTENTS.
				Intent chooser = Intent.createChooser(fileIntent, "File Chooser");
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
				startActivityForResult(chooser, 10001);

			}

			// Neither overload uses its accept type or capture hint, so every request offers
			// images.
			public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType) {
				launchFileChooser(filePathCallback);
			}

			public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
				launchFileChooser(filePathCallback);
			}

	        @Override
	        public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// The dialog cannot be cancelled, so OK is the only way out and it confirms the
				// JsResult. Returning true tells the WebView that the alert was handled here.
				new AlertDialog.Builder(CommonWebView.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();
				return true;
			};
			
	        @Override
	        public boolean onJsConfirm(WebView view, String url, String message, 
	        		final JsResult result) {
				new AlertDialog.Builder(CommonWebView.this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							result.confirm();
						}
					})
					.setNegativeButton(android.R.string.cancel, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, 
									int which) {
								result.cancel();
							}
						})
						.create()
						.show();
				return true;
			};
		});
        

    }


    private class UrlHandlerClient extends WebViewClient {

    	@Override
    	public void onPageFinished(WebView view, String url) {
    		super.onPageFinished(view, url);

    	}
		
		
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

        	// For ad links, the load_url parameter is opened with ACTION_VIEW. If the parameter is
        	// missing or no app handles it, nothing opens, but the URL is still consumed.
        	if(url.startsWith("powerappad://powerappAD")) {
        		Uri uri = Uri.parse(url);
        		String mLoadUrl = uri.getQueryParameter("load_url");

				/** 팝업광고.. 출처 */
				Intent intent = new Intent(Intent.ACTION_VIEW);
				if (mLoadUrl != null) {
					try {
						intent.setData(Uri.parse(mLoadUrl));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
				return true;
        	}else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
	        	view.loadUrl(url);
	        	return true;
	        } else {
            	Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
	            	// After an ispmobile link launches its app, this screen finishes. Returning
	            	// false, both here and when no app handles the link, leaves the URL to the
	            	// WebView. Other schemes are consumed whether or not an app was found.
	            	if(url.startsWith("ispmobile://")) {
	            		finish();
	            		return false;
	            	}else {
	                	return true;
	            	}
				} catch (ActivityNotFoundException e) {
	            	if(url.startsWith("ispmobile://")) {
	            		return false;
	            	}else {
	                	return true;
	            	}
				}
	        }
        }
    }    
	
}
