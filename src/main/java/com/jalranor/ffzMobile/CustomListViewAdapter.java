/*
 * Turns each Notifica into a list row, showing its type label as the title, its composed text as
 * the description and its drawable as the icon background. A row is inflated only when no recycled
 * view is offered, and a ViewHolder stored in the view's tag keeps later lookups cheap.
 */
package com.jalranor.ffzMobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import freeforumzone.ffzMobile.R;

import java.util.List;

public class CustomListViewAdapter extends ArrayAdapter<Notifica> {


	/**
	 * h is set only when the context is a Home; otherwise it stays null.
	 */
	Context context; Home h;

	public CustomListViewAdapter(Context context, int resourceId,
								 List<Notifica> items, boolean annd) {
		super(context, resourceId, items);
		
		this.context = context;
		if(context instanceof Home){
			h = (Home) context;
		}

	}

	/*private view holder class*/
	private class ViewHolder {
		ImageView imageView;
		TextView txtTitle;
		TextView txtDesc;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Notifica rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (convertView == null) {
			// Inflating with a null parent means the layout params of riga's root are not resolved
			// against the ListView.
			convertView = mInflater.inflate(R.layout.riga, null);
			holder = new ViewHolder();

			holder.txtDesc = (TextView) convertView.findViewById(R.id.desc);
			// Title and icon ids come from androidx.loader.R, while desc comes from the app's R.
			// riga must contain views with all three ids, or the holder fields are null.
			holder.txtTitle = (TextView) convertView.findViewById(androidx.loader.R.id.title);
			holder.imageView = (ImageView) convertView.findViewById(androidx.loader.R.id.icon);
			
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		
		holder.txtTitle.setText(rowItem.getTipoNotifica());
		holder.txtDesc.setText(rowItem.getTestoNotifica());

		// The drawable is set as a background, so it stretches to the view's bounds. A null icon
		// clears the background.
		holder.imageView.setBackgroundDrawable(rowItem.icon);


		return convertView;
	}

}
