/*
 * Binds a list of SearchItemBean to rows of the search_item2 layout, each showing a drawable
 * resource and a text. Row views are reused through a holder kept in the view's tag.
 */
package net.jaldalia.stampin.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.jaldalia.stampin.R;

public class Search_Adapter extends ArrayAdapter<SearchItemBean> {

	private final LayoutInflater inflater;

	public Search_Adapter(Context context, List<SearchItemBean> objects) {
		super(context, 0, objects);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A recycled row has its bitmap cleared before the new resource is set, and the holder spares
	 * the findViewById lookups on every bind after the first.
	 */
	public View getView(int current_position, View convertView, ViewGroup parent) {

		SearchViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_item2, parent, false);

			holder = new SearchViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.cat_image);
			holder.textView = (TextView) convertView
					.findViewById(R.id.cat_name);

			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
			holder.imageView.setImageBitmap(null);
		}
		SearchItemBean search_item = getItem(current_position);

		holder.imageView.setImageResource(search_item.getResId());
		holder.textView.setText(search_item.getText());
		return convertView;
	}

	private class SearchViewHolder {
		ImageView imageView;
		TextView textView;
	}

}
