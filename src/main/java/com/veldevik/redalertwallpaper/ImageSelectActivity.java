/*
 * Activity that shows a grid of stored wallpaper images and lets the user add or delete them. On
 * create it initialises ImageSelectStorage, removes orphaned images, and fills an ImageAdapter
 * from the storage's URIs. Adding starts from the options menu or the empty view's context menu.
 * It checks the read-storage permission, requests it if it is missing, and launches a content
 * chooser once the permission is held or granted. The chosen URI goes to the storage, and the
 * string it returns is appended to the adapter. Deleting from a grid item's long-press menu
 * removes the image from storage first, and from the adapter only if that succeeds.
 */
package com.veldevik.redalertwallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import app.alert.ImageSelectStorage;
import app.alert.LayoutIds;
import app.alert.MenuIds;
import app.alert.PermissionHelper;
import app.alert.ViewIds;

public class ImageSelectActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	/**
	 * Checked before every pick. The request code 1 used when asking for it is not compared in
	 * onRequestPermissionsResult.
	 */
	private static final String[] requiredPermissions = {
		Manifest.permission.READ_EXTERNAL_STORAGE
	};

	/**
	 * Lets onActivityResult tell the chooser's result apart from any other request.
	 */
	private static final int ACTIVITY_PICK_IMAGE = 8979;

	private GridView gridView = null;
	/**
	 * Created in onCreate, so getThumbnailLoader returns null before then.
	 */
	private ThumbnailLoader thumbnailLoader = null;
	private ImageAdapter imageList = null;
	private TextView emptyView = null;

	/**
	 * Allow wrapper visibility
	 */
	static ThumbnailLoader getThumbnailLoader(ImageSelectActivity imageSelectActivity)
	{
		return imageSelectActivity.thumbnailLoader;
	}

	/**
	 * Pick new image
	 */
	private void pickImage()
	{
		//build intent
		Intent intent = new Intent();
		// Accepts any image MIME type. ACTION_GET_CONTENT returns the chosen item's URI in the
		// result's data.
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		//display
		startActivityForResult(Intent.createChooser(intent, "Add new wallpaper"), ACTIVITY_PICK_IMAGE);
	}

	/**
	 * Return of image picker
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		//check
		if (requestCode == ACTIVITY_PICK_IMAGE && resultCode == RESULT_OK && data != null)
		{
			//add to list
			String copiedImage = ImageSelectStorage.getInstance().addImage(data.getData().toString());
			if (copiedImage != null)
			{
				this.imageList.add(copiedImage);
				this.imageList.notifyDataSetChanged();
			}
			else
			{
				Log.w("RedAlertWP:ImageSelectA", "Did not add selected image to our list: " + data.getData().toString());
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Long press grid item menu
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// choose delete or add
		if (item.getItemId() == ViewIds.menu_delete)
		{
			//get selected item
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// Context menu info comes from the grid, because the delete menu is inflated only for
			// gridView.
			int listPosition = info.position;
			// The && short-circuits, so a negative position skips storage. The adapter loses the
			// item only when storage reports a successful removal.
			if (listPosition >= 0 && ImageSelectStorage.getInstance().removeImage(this.imageList.getItem(listPosition)))
			{
				this.imageList.remove(this.imageList.getItem(listPosition));
				this.imageList.notifyDataSetChanged();
			}
			else
			{
				Log.w("RedAlertWP:ImageSelectA", "Failed to remove image from list. pos - " + listPosition);
			}

			//absorb
			return true;
		}
		else if (item.getItemId() == ViewIds.menu_add_image)
		{
			//check permissions
			if (!PermissionHelper.hasPermissions(requiredPermissions, getBaseContext()))
			{
				PermissionHelper.requestWithRationale(requiredPermissions, this, 1);
			}
			else
			{
				//pick image
				pickImage();
			}

			//absorb
			return true;
		}
		else
		{
			// sit on it and spin
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Activity startup
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		//init
		ImageSelectStorage.init(getBaseContext());
		ImageSelectStorage.getInstance().removeOrphanedImages();
		super.onCreate(savedInstanceState);

		//setup view
		this.setContentView(LayoutIds.imageselect_activity);
		this.setTitle("Wallpaper List");

		//load view
		this.gridView = this.findViewById(ViewIds.gridView);
		this.thumbnailLoader = new ThumbnailLoader(this, this, 200);

		//setup list
		this.imageList = new ImageAdapter(this,
			getBaseContext(), LayoutIds.imageselect_grid, ImageSelectStorage.getInstance().getImageUris());

		//set data
		this.gridView.setAdapter(this.imageList);

		//set empty control
		this.emptyView = this.findViewById(android.R.id.empty);
		// The grid shows emptyView whenever the adapter has no items. Registering emptyView for a
		// context menu lets a long press on the empty screen offer the add action.
		gridView.setEmptyView(emptyView);

		//setup context
		this.registerForContextMenu(this.gridView);
		this.registerForContextMenu(this.emptyView);
	}

	/**
	 * Long press grid item menu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The pressed view decides the menu: grid items get the delete menu, and the empty view
		// gets the add menu.
		if (v == this.gridView)
		{
			// image item
			getMenuInflater().inflate(MenuIds.imageselect_contextmenu, menu);
		}
		else if (v == this.emptyView)
		{
			// add new image whole screen
			getMenuInflater().inflate(MenuIds.imageselect_menu, menu);
		}
		else
		{
			//sit on it and spin
			super.onCreateContextMenu(menu, v, menuInfo);
		}
	}

	/**
	 * Menu for list
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		//chuck in standard item-add
		getMenuInflater().inflate(MenuIds.imageselect_menu, menu);
		// Returning true makes the inflated menu visible.
		return true;
	}

	/**
	 * Menu handler
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Unlike the context menu handler, this always falls through to the base call, so the
		// returned value comes from Activity even after an add is handled.
		if (item.getItemId() == ViewIds.menu_add_image)
		{
			//check permissions
			if (!PermissionHelper.hasPermissions(requiredPermissions, getBaseContext()))
			{
				PermissionHelper.requestWithRationale(requiredPermissions, this, 1);
			}
			else
			{
				//pick image
				pickImage();
			}
		}

		//base handling
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Catch on permitting pickup of background image (reads from storage)
	 */
	@Override
	public void onRequestPermissionsResult(int permissionCode, @NonNull String[] permissions, @NonNull int[] permissionStates)
	{
		// Starts true, and each entry that is not PERMISSION_GRANTED clears it through the &=.
		boolean allGranted = true;
		for (int permissionState : permissionStates)
		{
			allGranted &= permissionState == PackageManager.PERMISSION_GRANTED;
		}

		Log.d("RedAlertWP:ImageSelectA", "Permission result! All granted: " + allGranted);
		if (allGranted)
		{
			// The requested permission is the only one this screen asks for, so a grant goes
			// straight to the picker.
			pickImage();
		}
		else
		{
			Toast.makeText(this, "You need to grant the \"Read External Storage\" permission before you can add images to the list", Toast.LENGTH_LONG).show();
		}
	}
}
