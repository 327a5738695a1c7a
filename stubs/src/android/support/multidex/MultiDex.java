// Stand-in for the support library's MultiDex: on API 21+ the platform loads every dex itself.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

	public static void install(Context context) {
	}
}
