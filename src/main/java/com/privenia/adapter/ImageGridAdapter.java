/*
 * Binds each grid item of the image selector. SimpleAdapter fills the mapped views first, then
 * getView sets the image and selection icon from the row's "image" and "icon" resource ids. The
 * view of the item at selectedPosition is remembered for getSelectedView, and a download icon is
 * shown for background images that have no file in the image directory.
 */
package com.privenia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.privenia.activity.R;
import com.privenia.util.BitmapUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The image selector's grid: each item shows its "image", the selected one marked; for the chat
 * background (type "") items not cached yet show the download icon.
 */
public class ImageGridAdapter extends SimpleAdapter {
	/**
	 * Set by the caller, then redraw the grid for the change to show.
	 */
	public int selectedPosition;
	private List<? extends Map<String, ?>> data;
	private String imageType;
	/**
	 * Map from grid position to resource id. fileNames then maps that resource id to the cached
	 * file's name.
	 */
	private Map<Integer, Integer> resourceIds;
	private Map<Integer, String> fileNames;
	private ImageView selectedView;

	public ImageGridAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to, String imageType, Map<Integer, Integer> resourceIds, Map<Integer, String> fileNames) {
		super(context, data, resource, from, to);
		this.data = data;
		this.imageType = imageType;
		this.resourceIds = resourceIds;
		this.fileNames = fileNames;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((ImageView) view.findViewById(R.id.image)).setImageResource((Integer) data.get(position).get("image"));
		ImageView selectedIcon = (ImageView) view.findViewById(R.id.selectedIcon);
		selectedIcon.setImageResource((Integer) data.get(position).get("icon"));
		if (position == selectedPosition) {
			selectedIcon.setVisibility(View.VISIBLE);
			// Remembers the selected item's icon so the caller can hide it directly when the
			// selection moves.
			selectedView = selectedIcon;
		} else {
			selectedIcon.setVisibility(View.INVISIBLE);
			// A recycled view that held the selected icon now shows another position, so the
			// remembered reference is dropped.
			if (selectedView == selectedIcon) {
				selectedView = null;
			}
		}
		view.findViewById(R.id.bg_loading).setVisibility(View.INVISIBLE);
		// Every type except the background ("") counts as cached. For a background, position 2,
		// for example, is looked up in resourceIds, the result in fileNames, and that file's name
		// in the image directory.
		boolean cached = !imageType.equals("")
				|| new File(BitmapUtil.getImageDirectory(), fileNames.get(resourceIds.get(position))).exists();
		view.findViewById(R.id.downloadIcon).setVisibility(cached ? View.INVISIBLE : View.VISIBLE);
		return view;
	}

	// The selected item's selectedIcon, or null.
	public ImageView getSelectedView() {
		return selectedView;
	}
}
