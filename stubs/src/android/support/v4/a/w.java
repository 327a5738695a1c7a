// Stand-in for the support library's job-intent service under the shortened name the code imports:
// an IntentService whose work method is a(Intent).
package android.support.v4.a;

import android.app.IntentService;
import android.content.Intent;

public abstract class w extends IntentService {

	public w() {
		super("w");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		a(intent);
	}

	protected abstract void a(Intent intent);
}
