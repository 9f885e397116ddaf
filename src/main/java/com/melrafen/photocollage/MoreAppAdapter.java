/*
 * Binds a list of app-promotion entries to rows that show an icon, a title, a description, and
 * either an Install or an Open button. getView recycles rows through a holder and loads each icon
 * from assets under images/more_app/. It picks the visible button from
 * CollageAppsHelper.isAppInstalled. Install logs an analytics event and opens the store page for
 * the package, while Open launches the installed app. setItems only swaps the list reference and
 * does not call notifyDataSetChanged.
 */
package com.melrafen.photocollage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.util.List;

import net.zenjoy.photocollage4.R;

public class MoreAppAdapter extends BaseAdapter {

	private Context context;
	/**
	 * May be null. getCount reports 0 in that case, so the list view never asks getView for a row.
	 */
	private List<MoreAppInfo> items;
	
	public MoreAppAdapter(Context context, List<MoreAppInfo> list) {
		this.context = context;
		this.items = list;
	}
	
	public void setItems(List<MoreAppInfo> list) {
		this.items = list;
	}

	@Override
	public int getCount() {
		return items == null || items.isEmpty() ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}
	
	/**
	 * Returns null instead of throwing when the list is null or the position is out of range,
	 * because any exception from get is caught and logged.
	 */
	public MoreAppInfo getItemAt(int position) {
		MoreAppInfo info = null;
		try {
			info = items.get(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order rather than the entries
		// themselves.
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		MoreAppHolder holder;
		if (row == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			row = inflater.inflate(R.layout.item_more_app, null);

			holder = new MoreAppHolder();
			holder.icon = (ImageView) row.findViewById(R.id.item_image_view);
			holder.title = (TextView) row.findViewById(R.id.item_title);
			holder.content = (TextView) row.findViewById(R.id.item_content);
			holder.installButton = (Button) row.findViewById(R.id.item_install_button);
			holder.openButton = (Button) row.findViewById(R.id.item_open_button);
			row.setTag(holder);
		} else {
			holder = (MoreAppHolder) row.getTag();
		}

		// Unlike getItemAt, this indexes the list directly. It relies on the list view only asking
		// for positions below getCount.
		final MoreAppInfo info = items.get(position);
		holder.title.setText(info.title);
		holder.content.setText(info.content);
		
		// The icon is cleared explicitly so a recycled row never keeps the previous entry's image.
		if (info.imagePath == null) {
			holder.icon.setImageDrawable(null);
		} else {
			try {
				// An asset that fails to load clears the icon too.
				InputStream iconStream = context.getAssets().open("images/more_app/" + info.imagePath);
				holder.icon.setImageBitmap(BitmapFactory.decodeStream(iconStream));
				iconStream.close();
			} catch (Exception e) {
				holder.icon.setImageDrawable(null);
			}
		}
		
		// INVISIBLE keeps the hidden button's space, so the row layout does not shift between the
		// two states.
		if (CollageAppsHelper.isAppInstalled(context, info.packageName)) {
			holder.openButton.setVisibility(View.VISIBLE);
			holder.installButton.setVisibility(View.INVISIBLE);
		} else {
			holder.openButton.setVisibility(View.INVISIBLE);
			holder.installButton.setVisibility(View.VISIBLE);
		}
		
		// Listeners are recreated on each bind so they capture this row's current info, not the
		// entry the recycled row showed before.
		holder.installButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// track
				FlurryAgent.logEvent("Install " + info.title + ".");
				
				// Builds the store details URI from the package name and hands it to whatever app
				// handles ACTION_VIEW for it.
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + info.packageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(goToMarket);
			}
		});
		
		holder.openButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PackageManager manager = context.getPackageManager();
				Intent openAppIntent = manager.getLaunchIntentForPackage(info.packageName);
				context.startActivity(openAppIntent);
			}
		});

		return row;
	}

	static class MoreAppHolder {
		ImageView icon;
		TextView title;
		TextView content;
		Button installButton;
		Button openButton;
	}
}
