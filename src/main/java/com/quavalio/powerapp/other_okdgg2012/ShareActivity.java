package com.quavalio.powerapp.other_okdgg2012;

import android.app.Activity;

/**
 * Registered with AppManager; this app opens no such screen.
 */
public class ShareActivity extends Activity {
}
