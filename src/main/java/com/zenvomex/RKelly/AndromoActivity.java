package com.zenvomex.RKelly;

import android.app.ActionBar;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, makes the
 * R.id.toolbar the action bar, offers up navigation when a parent screen is reachable, and passes
 * the toolbar's colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Class names of the screens up navigation leads to.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	/**
	 * Sets this screen's layout.
	 */
	protected abstract void setContentView();

	/**
	 * Called after onCreate with the toolbar's background colour as darkColor and lightColor for
	 * its text; -1 where there is none.
	 */
	protected abstract void onToolbarSwatchReady(int darkColor, int lightColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set first, or findViewById below finds no toolbar.
		setContentView();

		View toolbar = findViewById(R.id.toolbar);
		// The instanceof test also covers a layout with no R.id.toolbar, where findViewById gives
		// null.
		if (isToolbarEnabled() && toolbar instanceof Toolbar) {
			setSupportActionBar((Toolbar)toolbar);
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * The swatch is passed once the subclass's onCreate has set up the views it colours.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		View toolbar = findViewById(R.id.toolbar);
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		// Only a plain colour background yields a colour; a gradient, an image, no background or
		// no toolbar gives -1.
		int darkColor = background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1;
		// No text colour is worked out, so lightColor is always -1.
		onToolbarSwatchReady(darkColor, -1);
	}

	/**
	 * Shows the title in the toolbar (the action bar) and as the screen's title.
	 */
	protected void setToolbarTitle(int resId) {
		setTitle(resId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Finishes the menu the subclass has inflated. addOwnItems asks for this base's own items;
	 * it has none, so the answer is the framework's: show the menu.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up (the home button) closes this screen, returning to the parent, when one is reachable.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item, and home with no reachable parent, goes to the framework.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * A parent is reachable when the activity names a parent class. The style name does not
		 * change the answer.
		 */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			// One non-empty name is enough; a null array, null names and empty names all count as
			// none.
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					if (name != null && name.length() > 0) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
