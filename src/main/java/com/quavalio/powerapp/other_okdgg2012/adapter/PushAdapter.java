/*
 * Binds PushItem rows to the push_item layout and sends taps to a PushItemListener by position. A
 * row's look depends on the item's read flag and benefit and on the adapter's edit mode. In edit
 * mode a row tap toggles selection. Otherwise it opens the item and then clicks the screen's close
 * button, if one is set.
 */
package com.quavalio.powerapp.other_okdgg2012.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quavalio.powerapp.other_okdgg2012.R;
import com.quavalio.powerapp.other_okdgg2012.data.PushItem;
import com.quavalio.powerapp.other_okdgg2012.util.FontUtil;

import java.util.ArrayList;

/**
 * The rows of the push history: title, text, date and benefit, bold until read; a check box in
 * edit mode, a share button otherwise.
 */
public class PushAdapter extends BaseAdapter {

	/**
	 * Implemented by the screen, which owns the list and decides what each tap does; every
	 * callback gets the row's position in items.
	 */
	public interface PushItemListener {
		void onCheckToggled(int position);

		void onShareClicked(int position, View anchor);

		void onItemClicked(int position);
	}

	private final Context context;
	private final ArrayList<PushItem> items;
	private final PushItemListener listener;
	/**
	 * Read at bind time for visibility and again at click time for dispatch. Changing it does not
	 * redraw the list, so rows already shown keep their check and share visibility until they are
	 * bound again.
	 */
	private boolean editMode;
	private TextView closeView;

	public PushAdapter(Context context, ArrayList<PushItem> items, PushItemListener listener) {
		this.context = context;
		this.items = items;
		this.listener = listener;
	}

	/** The screen's close button, pressed once a row has been opened. */
	public void setCloseView(TextView closeView) {
		this.closeView = closeView;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		// Recycled rows keep their old state, so every view below is set on each bind and none is
		// set only conditionally.
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.push_item, parent, false);
		}
		PushItem item = items.get(position);
		// Any checkYn other than "Y", including null, counts as unread.
		boolean read = "Y".equals(item.getCheckYn());

		TextView check = row.findViewById(R.id.push_item_check);
		check.setVisibility(editMode ? View.VISIBLE : View.GONE);
		check.setTypeface(FontUtil.load(context, FontUtil.FontType.TITLE_FONT));
		// The check box is a font glyph: a checked square when the item is selected, an empty
		// square otherwise.
		check.setText(item.isChecked() ? R.string.fontAwesome_selectedCheckSquare : R.string.fontAwesome_emptySquare);

		TextView title = row.findViewById(R.id.push_item_title);
		title.setText(item.getTitle());
		// Unread rows get a bold black title and read rows a normal gray one.
		title.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
		title.setTextColor(read ? Color.GRAY : Color.BLACK);
		((TextView) row.findViewById(R.id.push_item_message)).setText(item.getMessage());
		((TextView) row.findViewById(R.id.push_item_date)).setText(item.getRegDate());

		TextView benefit = row.findViewById(R.id.push_item_benefit);
		// A null or empty benefit hides the benefit view.
		boolean hasBenefit = item.getBenefit() != null && item.getBenefit().length() > 0;
		benefit.setVisibility(hasBenefit ? View.VISIBLE : View.GONE);
		benefit.setText(item.getBenefit());

		View share = row.findViewById(R.id.push_item_share);
		share.setVisibility(editMode ? View.GONE : View.VISIBLE);
		// The click listeners are set again on each bind so that they capture this row's current
		// position, not the position of the row that last used this view.
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onShareClicked(position, v);
			}
		});
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// editMode is read when the tap happens, not when the row was bound.
				if (editMode) {
					listener.onCheckToggled(position);
				} else {
					listener.onItemClicked(position);
					// The close button is clicked only after onItemClicked has run, so the screen
					// handles the item before it closes.
					if (closeView != null) {
						closeView.performClick();
					}
				}
			}
		});
		return row;
	}
}
