// Stand-in for the support library's NotificationCompat under the shortened name the code imports:
// the builder (d) and the big-picture style (b) hand on to the framework's Notification.Builder.
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class ab {

	public static class d {
		private final Notification.Builder builder;

		public d(Context context) {
			builder = new Notification.Builder(context);
		}

		public d(Context context, String channelId) {
			builder = new Notification.Builder(context, channelId);
		}

		/** small icon */
		public d a(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		/** title */
		public d a(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		/** text */
		public d b(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		/** ticker */
		public d c(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		/** auto-cancel */
		public d a(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		/** content intent */
		public d a(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public d a(b style) {
			builder.setStyle(style.style);
			return this;
		}

		/** sound */
		public d a(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		/** vibrate pattern */
		public d a(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		/** priority */
		public d b(int priority) {
			builder.setPriority(priority);
			return this;
		}

		/** defaults */
		public d c(int defaults) {
			builder.setDefaults(defaults);
			return this;
		}

		/** build */
		public Notification a() {
			return builder.build();
		}
	}

	public static class b {
		final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

		/** big content title */
		public b a(CharSequence title) {
			style.setBigContentTitle(title);
			return this;
		}

		/** summary text */
		public b b(CharSequence text) {
			style.setSummaryText(text);
			return this;
		}

		/** big picture */
		public b a(Bitmap picture) {
			style.bigPicture(picture);
			return this;
		}
	}
}
