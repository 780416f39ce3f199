/*
 * Runs ImageSelectActivity through adding an image and then deleting it. Before each test the
 * image storage singleton is reset and AsyncTasks run inline. The test checks the chooser intent,
 * returns a red PNG as the pick, and checks the copy under the app's files directory, the grid
 * cell's thumbnail and the empty view. It then deletes the entry through the context menu and
 * checks that the list, the file and the empty view are back to their earlier state.
 */
package com.veldevik.redalertwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import app.alert.ImageSelectStorage;
import app.alert.ViewIds;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSelectActivityTest {
    @Before
    public void freshStorage() throws Exception {
        // the storage is a process-wide singleton: each test gets the one of its own application
        Field instance = ImageSelectStorage.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask work runs on the calling thread, so its results are ready without a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void aPickedImageIsCopiedShownAndDeletedOnLongPress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageSelectActivity activity = Robolectric.buildActivity(ImageSelectActivity.class).setup().get();
        GridView grid = activity.findViewById(ViewIds.gridView);
        View empty = activity.findViewById(android.R.id.empty);
        // With no images stored yet, the empty view shows.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Add opens a chooser for images
        shadowOf(activity).clickMenuItem(ViewIds.menu_add_image);
        // The menu item starts a chooser for a result; the actual pick request is the chooser's
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Answers the chooser's request with RESULT_OK and the file uri as data, as a picker
        // would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // copied into the app's own files, listed, and its cell shows the stored thumbnail
        assertEquals(1, grid.getAdapter().getCount());
        String stored = (String) grid.getAdapter().getItem(0);
        // The stored item is a path under getFilesDir rather than the picked uri, and a file
        // exists at that path.
        assertTrue(stored.startsWith(app.getFilesDir().getPath()) && new File(stored).exists());
        assertEquals(View.GONE, empty.getVisibility());
        View cell = grid.getAdapter().getView(0, null, grid);
        // Idles after getView so the thumbnail set through the main looper is in place.
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) cell.findViewById(ViewIds.gridimage)).getDrawable()).getBitmap();
        // 200 wide from a 300-wide original, so the cell holds a scaled copy.
        assertEquals(200, thumbnail.getWidth());
        assertEquals(Color.RED, thumbnail.getPixel(100, 100));

        // long-press → Delete
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(cell, 0, 0);
        // The anonymous subclass hands this info to the activity, as a menu item from a real
        // long-press would.
        assertTrue(activity.onContextItemSelected(new RoboMenuItem(ViewIds.menu_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        }));
        // Deleting removes both the list entry and the stored copy, and the empty view shows
        // again.
        assertEquals(0, grid.getAdapter().getCount());
        assertFalse(new File(stored).exists());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
