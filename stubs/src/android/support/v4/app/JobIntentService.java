// Stand-in for the support library's JobIntentService: an IntentService whose work method is
// onHandleWork(Intent).
package android.support.v4.app;

import android.app.IntentService;
import android.content.Intent;

public abstract class JobIntentService extends IntentService {

	public JobIntentService() {
		super("JobIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		onHandleWork(intent);
	}

	protected abstract void onHandleWork(Intent intent);
}
