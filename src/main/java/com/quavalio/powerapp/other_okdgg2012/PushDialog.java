/*
 * Shows the stored pushes in a popup over the activity, with the title above the message in each
 * row. The constructor loads the list once; refreshList reads the database again when the caller
 * wants newer rows. setCloseOnOutside switches outside-tap dismissal and focus on a popup that may
 * already be showing.
 */
package com.quavalio.powerapp.other_okdgg2012;

import android.app.Activity;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.quavalio.powerapp.other_okdgg2012.data.HistoryDb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The alim popup of the bottom bar: the stored pushes, newest first.
 */
public class PushDialog extends PopupWindow {

	/**
	 * Supplies the context for the database and the adapter, and the decor view the popup is
	 * anchored to.
	 */
	private final Activity activity;
	private final ListView listView;

	public PushDialog(Activity activity, View layout, int width, int height) {
		super(layout, width, height);
		this.activity = activity;
		listView = layout.findViewById(R.id.push_dialog_list);
		// Shows the layout's empty view instead of the list whenever the adapter has no rows.
		listView.setEmptyView(layout.findViewById(R.id.push_dialog_empty));
		// Fills the list at construction, so the popup has content before showPopup is called.
		refreshList();
	}

	public void showPopup() {
		// Anchoring on the decor view with CENTER and zero offsets places the popup in the middle
		// of the window.
		showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void setCloseOnOutside(boolean close) {
		setOutsideTouchable(close);
		setFocusable(close);
		// update() applies the changed touch and focus flags to a popup that is already showing;
		// without it they would only take effect on the next show.
		update();
	}

	/**
	 * Rebuilds the whole list from queryAll, which returns the newest first, and replaces the
	 * adapter instead of updating it in place.
	 */
	public void refreshList() {
		ArrayList<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		HistoryDb db = new HistoryDb(activity);
		// The database must be opened before queryAll.
		db.open();
		Cursor cursor = db.queryAll();
		while (cursor.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", cursor.getString(cursor.getColumnIndex("title")));
			row.put("msg", cursor.getString(cursor.getColumnIndex("msg")));
			rows.add(row);
		}
		// The cursor and the helper are both closed before binding, so the adapter holds only the
		// copied maps.
		cursor.close();
		db.close();
		// Binds each row map's "title" to text1 and "msg" to text2 of the platform two-line
		// layout.
		listView.setAdapter(new SimpleAdapter(activity, rows, android.R.layout.simple_list_item_2,
				new String[] { "title", "msg" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}
}
