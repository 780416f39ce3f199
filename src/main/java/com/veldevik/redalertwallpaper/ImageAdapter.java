package com.veldevik.redalertwallpaper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import app.alert.ViewIds;

/**
 * Image uris of the grid; each cell shows the image's thumbnail.
 */
class ImageAdapter extends ArrayAdapter<String>
{
	private final ImageSelectActivity activity;
	private final int resource;

	ImageAdapter(ImageSelectActivity activity, Context context, int resource, List<String> imageUris)
	{
		super(context, resource, imageUris);
		this.activity = activity;
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view = convertView;
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);

		ImageView imageView = view.findViewById(ViewIds.gridimage);
		ImageSelectActivity.getThumbnailLoader(activity).loadThumbnail(getItem(position), imageView);
		return view;
	}
}
