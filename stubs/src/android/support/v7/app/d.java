// Stand-in for the support library's v7 NotificationCompat under the shortened name the code
// imports: its builder (a_2) is the v4 builder.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.a.ab;

public class d extends ab {

	public static class a_2 extends ab.d {
		public a_2(Context context) {
			super(context);
		}
	}
}
