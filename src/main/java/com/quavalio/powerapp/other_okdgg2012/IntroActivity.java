/*
 * Entry screen that fills the shared AppManager singleton with this app's solution name, app type,
 * package name and the activity classes other code looks up, then decides whether to go on to the
 * main activity. Before Android M the gate is a stored "permission" flag, set by tapping the OK
 * text. From M on it is the runtime grant of phone-state and external-storage permissions,
 * requested from the OK text and answered in onRequestPermissionsResult. Each path that goes on
 * reads direct_link from the launch intent, starts push registration when push is available, then
 * starts the main activity with that link and finishes.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavalio.powerapp.other_okdgg2012.util.AppConfig;
import com.quavalio.powerapp.other_okdgg2012.util.AppManager;
import com.quavalio.powerapp.other_okdgg2012.util.AppUtil;
import com.quavalio.powerapp.other_okdgg2012.util.PrefStore;

public class IntroActivity extends Activity{

	/**
	 * Link handed to the main activity. It is taken from the "direct_link" extra, then replaced by
	 * the "direct_link" query parameter whenever the launch intent carries a data URI, which
	 * leaves it null if that URI has no such parameter.
	 */
	private String directLink = null;
	private LinearLayout permissionLayout;
	private TextView okText;
	private TextView midText;
	private TextView midText2;
	private TextView midText3;
	private TextView midTitleText3;
	private View divider1;
	private View divider2;
	private View divider3;
	/**
	 * Assigned from getIntent() near the end of onCreate; checkPermissionAndStart and the
	 * permission callback read it, so it must be set before either runs.
	 */
	protected Intent launchIntent;
	/**
	 * Request code passed with requestPermissions and matched in onRequestPermissionsResult;
	 * results with any other code are ignored.
	 */
	private final int permissionRequestCode = 128;
	/**
	 * Recomputed on every matching result: true only when at least one result came back and every
	 * entry is granted.
	 */
	private boolean permissionsGranted = false;

	/**
	 * Chooses between going on at once and showing the permission panel. Below M, a stored
	 * "permission" flag of true goes on at once; otherwise the OK tap stores the flag and goes on.
	 * From M on, if either permission is missing the OK tap asks for both and
	 * onRequestPermissionsResult continues; if both are held it goes on at once.
	 */
	@SuppressLint("NewApi")
	private void checkPermissionAndStart() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Declared final so the OK click listener below can store the flag through it.
			final PrefStore prefStore = new PrefStore(IntroActivity.this);
			if(prefStore.getBoolean("permission", false)){
				// The URI query parameter wins over the extra, and only the URI value is copied to
				// AppConfig.directLink; a plain extra reaches the main activity only through the
				// intent.
				directLink = launchIntent.getStringExtra("direct_link");
				Uri intentUri = launchIntent.getData();
				if (intentUri != null) {
					directLink = intentUri.getQueryParameter("direct_link");
					AppConfig.directLink = directLink;
				}

				registerGcm();

				Intent mainIntent = new Intent(IntroActivity.this, AppManager.getInstance().getMainActivityClass());
				mainIntent.putExtra("direct_link", directLink);
				// NEW_TASK with CLEAR_TOP clears activities above an existing main activity in its
				// task; finish() then removes this screen so Back does not return to it.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				finish();
			}else{
				// Hides the title and row whose tap opens this app's system settings page; this
				// branch needs only the OK tap.
				midTitleText3.setVisibility(View.GONE);
				midText3.setVisibility(View.GONE);
				permissionLayout.setVisibility(View.VISIBLE);
				okText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						prefStore.putBoolean("permission", true);
						directLink = launchIntent.getStringExtra("direct_link");
						Uri intentUri = launchIntent.getData();
						if (intentUri != null) {
							directLink = intentUri.getQueryParameter("direct_link");
							AppConfig.directLink = directLink;
						}

						registerGcm();

						Intent mainIntent = new Intent(IntroActivity.this, AppManager.getInstance().getMainActivityClass());
						mainIntent.putExtra("direct_link", directLink);
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						finish();
					}
				});
			}
		} else {
			if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
					checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
				permissionLayout.setVisibility(View.VISIBLE);
				okText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// The request is posted to a Handler on the calling thread's looper and
						// runs 100 ms after the tap, not inside the click.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Both permissions are always requested together, even when one is
								// already held; the answer arrives in onRequestPermissionsResult
								// under code 128.
								requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}
						}, 100);
					}
				});
			} else {
				directLink = launchIntent.getStringExtra("direct_link");
				Uri intentUri = launchIntent.getData();
				if (intentUri != null) {
					directLink = intentUri.getQueryParameter("direct_link");
					AppConfig.directLink = directLink;
				}

				registerGcm();

				Intent mainIntent = new Intent(IntroActivity.this, AppManager.getInstance().getMainActivityClass());
				mainIntent.putExtra("direct_link", directLink);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				finish();
			}
		}
	}

	/**
	 * Logs entry and exit at ERROR level; RegistrationIntentService is started only when
	 * AppUtil.isPushAvailable returns true, otherwise registration is skipped without notice.
	 */
	private void registerGcm() {
		AppUtil.log(AppUtil.LogLevel.ERROR, "++regGCM++");

		if( AppUtil.isPushAvailable(IntroActivity.this) ) {
			startService(new Intent(this, RegistrationIntentService.class));
		}

		AppUtil.log(AppUtil.LogLevel.ERROR, "--regGCM--");
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// The layout must be set before the findViewById calls below or they return null.
		setContentView( R.layout.intro);

		// getMainActivityClass, used on every path that goes on, depends on the
		// setMainActivityClass call below having run first.
		AppManager appManager = AppManager.getInstance();
		AppManager.AppSettings settings = appManager.getSettings();
		settings.solutionName = "other_okdgg2012";
		settings.enabled = false;
		appManager.setAppType(AppManager.AppType.ETC);
		appManager.setSettings(settings);

		appManager.setMainActivityClass(MainActivity.class);
		appManager.setIntroActivityClass(IntroActivity.class);
		appManager.setPushHistoryActivityClass(PushHistoryActivity.class);
		appManager.setCommonWebViewClass(CommonWebView.class);
		appManager.setPopupActivityClass(PopupActivity.class);
		appManager.setPopupWebViewClass(PopupWebView.class);

		appManager.setNotificationReceiverClass(NotificationReceiver.class);
        appManager.setResizeBacodeClass(ResizeBacode.class);
        appManager.setShareActivityClass(ShareActivity.class);
        appManager.setOpenSourceActivityClass(OpenSourceActivity.class);

		appManager.setPackageName(getPackageName());

		permissionLayout = findViewById(R.id.permission_linear);
		okText = findViewById(R.id.ok_txt);
		midText = findViewById(R.id.mid_txt);
		midText2 = findViewById(R.id.mid2_txt);
		midText3 = findViewById(R.id.mid3_txt);
		midTitleText3 = findViewById(R.id.mid3_title_txt);
		divider1 = findViewById(R.id.view1);
		divider2 = findViewById(R.id.view2);
		divider3 = findViewById(R.id.view3);

		// Panel text is built by joining the app name and the permission strings with single
		// spaces.
		midText.setText(getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.intro_permission_start));
		midText2.setText(getResources().getString(R.string.intro_permission_title)+" "+getResources().getString(R.string.app_name)+" "+getResources().getString(R.string.intro_permission_title2));

		midText3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick( View v )
			{
                // Opens this app's details page in system settings, where permissions can be
                // changed by hand.
                Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
			}
		}) ;
		// Must come before checkPermissionAndStart, which reads the launch intent on each path
		// that goes on.
		launchIntent = getIntent();

		checkPermissionAndStart();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case permissionRequestCode: {
				// An empty grantResults array means the request was cancelled: nothing was granted.
				permissionsGranted = grantResults.length > 0;
				// Example: results {GRANTED, DENIED} set the flag false at the second entry and
				// stop; {GRANTED, GRANTED} keep it true.
				for (int i = 0, len = grantResults.length; i < len; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// Permission Denied
						permissionsGranted = false;
						break;
					}
				}

				if(permissionsGranted){
					directLink = launchIntent.getStringExtra("direct_link");
					Uri intentUri = launchIntent.getData();
					if (intentUri != null) {
						directLink = intentUri.getQueryParameter("direct_link");
						AppConfig.directLink = directLink;
					}

					registerGcm();

					Intent mainIntent = new Intent(IntroActivity.this, AppManager.getInstance().getMainActivityClass());
					mainIntent.putExtra("direct_link", directLink);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					finish();
					// The toast is shown after finish(); it uses the application context, so it
					// does not depend on this activity staying alive.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
				} else  {
					// Any denial closes the intro screen without starting the main activity or
					// registering for push.
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginActivityNoAgreeUsePermissionStr), Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		}
	}
}
