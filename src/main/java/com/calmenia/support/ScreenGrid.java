/*
 * Derives screen layout metrics from the display and system resources. initDisplay picks a density
 * bucket, tile size, row and column counts and aspect ratios. computeGrid then splits the usable
 * screen into rowCount × columnCount cells and stores each cell's centre, relative to the grid
 * centre, in the cells map. computeGrid uses the size class and counts set by initDisplay, so
 * initDisplay must run first or the defaults apply (small class, 6 rows, 10 columns). Grid and
 * cell sizes come as a primary set and an Alt set, and the getters pick one by the orientation at
 * call time.
 */
package com.calmenia.support;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.Map;

public final class ScreenGrid {
	private Context context;
	public DisplayMetrics displayMetrics;
	/**
	 * Both ratios stay 0 until initDisplay runs.
	 */
	private float aspectRatio = 0;
	private float inverseAspectRatio = 0;
	/**
	 * Each stays 0 when its platform dimen resource is not found.
	 */
	private int statusBarHeight;
	private int navigationBarHeight; // in portrait
	private int navigationBarHeightLandscape; // in landscape
	/**
	 * Made even by computeGrid; the Alt pair is what the getters return in landscape.
	 */
	private int cellWidth, cellHeight;
	private int cellWidthAlt, cellHeightAlt;
	private int gridWidth, gridHeight;
	private int gridWidthAlt, gridHeightAlt;
	/**
	 * Stays small until initDisplay reads screenLayout; computeGrid's large-screen branch depends
	 * on it.
	 */
	private int screenSizeClass = Configuration.SCREENLAYOUT_SIZE_SMALL;
	private int tileSize;
	/**
	 * Overwritten by initDisplay for normal, large and xlarge screens; cell heights divide by
	 * columnCount and cell widths by rowCount.
	 */
	private int rowCount = 6, columnCount = 10;
	private float hairlineDp = 2f, touchTargetDp = 80f, paddingDp = 4.5f,
			iconDp = 25f, spacingDp = 10f;
	private float gutterDp = 4f;

	private float largeWidthDp = 300;

	private float mediumWidthDp = 250;

	/**
	 * Raw map from Integer cell index to CellBounds, filled by computeGrid.
	 */
	private Map cells;
	private String densityBucket;

	public ScreenGrid(Context context, DisplayMetrics displayMetrics) {
		this.cells = new java.util.HashMap();
		this.context = context;
		this.displayMetrics = displayMetrics;

	}

	/**
	 * Calling this again recomputes tileSize from the density bucket first, so the size-class
	 * scaling never compounds.
	 */
	public final void initDisplay() {
		int orientation = this.context.getResources().getConfiguration().orientation;

		int resourceId = this.context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			this.statusBarHeight = this.context.getResources()
					.getDimensionPixelSize(resourceId);
		}
		// If reading screenLayout throws, screenSizeClass keeps its earlier value.
		try {
			this.screenSizeClass = (this.context.getResources()
					.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		} catch (Exception e) {

		}
		// Buckets: up to 0.75 is ldpi (48), up to 1 mdpi (72), up to 1.5 hdpi (96), up to 2 xhdpi
		// (120), and above 2 xxhdpi (also 120).
		if (this.displayMetrics.density <= 0.75) {
			Log.v("ScreenGrid", "ldpi !!!");
			this.tileSize = 48;
			this.densityBucket = "ldpi";
		} else if (this.displayMetrics.density > 0.75
				&& this.displayMetrics.density <= 1f) {
			Log.v("ScreenGrid", "mdpi !!!");
			this.tileSize = 72;
			this.densityBucket = "mdpi";
		} else if (this.displayMetrics.density > 1f
				&& this.displayMetrics.density <= 1.5) {
			Log.v("ScreenGrid", "hdpi !!!");
			this.tileSize = 96;
			this.densityBucket = "hdpi";
		} else if (this.displayMetrics.density > 1.5
				&& this.displayMetrics.density <= 2f) {
			Log.v("ScreenGrid", "xhdpi !!!");
			this.tileSize = 120;
			this.densityBucket = "xhdpi";
		} else if (this.displayMetrics.density > 2f) {
			Log.v("ScreenGrid", "xxhdpi !!!");
			this.tileSize = 120;
			this.densityBucket = "xxhdpi";
		}
		// For example, density 2.0 on a normal screen gives 120 × 0.5 = 60 with 10 columns and 6
		// rows, and hdpi on large gives (int)(96 × 0.6) = 57. Small and undefined classes keep the
		// unscaled tile and the current counts.
		if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			Log.v("ScreenGrid", "normal");
			this.tileSize = ((int) (this.tileSize * 0.5));
			this.columnCount = 10;
			this.rowCount = 6;
		} else if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			Log.v("ScreenGrid", "large");
			this.tileSize = ((int) (this.tileSize * 0.6));
			this.columnCount = 14;
			this.rowCount = 8;
		} else if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			Log.v("ScreenGrid", "xlarge");
			this.tileSize = ((int) (this.tileSize * 0.65));
			this.columnCount = 16;
			this.rowCount = 10;
		}
		Log.v("DisplayDpi", " DPI IN X = " + this.displayMetrics.xdpi
				+ " DPI IN Y = " + this.displayMetrics.ydpi);

		Log.v("DisplayDpi", " DPI IN X = " + this.displayMetrics.xdpi
				+ " DPI IN Y = " + this.displayMetrics.ydpi);
		Log.v("DisplayDpi", " DPI IN X = " + this.displayMetrics.xdpi
				+ " DPI IN Y = " + this.displayMetrics.ydpi);

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// On large and xlarge screens with API 11+, the status bar is added to heightPixels in
			// aspectRatio only. For example, 800 × 1200 with a 50 px bar gives 1250 / 800 =
			// 1.5625, while the inverse stays 800 / 1200 ≈ 0.667.
			if ((android.os.Build.VERSION.SDK_INT >= 11)
					&& ((this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) || (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
				this.aspectRatio = ((float) (this.displayMetrics.heightPixels + this.statusBarHeight) / this.displayMetrics.widthPixels);
				this.inverseAspectRatio = ((float) this.displayMetrics.widthPixels / (this.displayMetrics.heightPixels));
			} else {
				this.aspectRatio = ((float) this.displayMetrics.heightPixels / this.displayMetrics.widthPixels);
				this.inverseAspectRatio = ((float) this.displayMetrics.widthPixels / (this.displayMetrics.heightPixels));
			}
		}
		// LANDSCAPE
		else {
			// Here aspectRatio is plain width over height, and on large screens the status bar is
			// added to heightPixels in the inverse instead.
			if ((android.os.Build.VERSION.SDK_INT >= 11)
					&& ((this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) || (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
				this.aspectRatio = ((float) this.displayMetrics.widthPixels / this.displayMetrics.heightPixels);
				this.inverseAspectRatio = ((float) (this.displayMetrics.heightPixels + this.statusBarHeight) / this.displayMetrics.widthPixels);
			} else {
				this.aspectRatio = ((float) this.displayMetrics.widthPixels / (this.displayMetrics.heightPixels));
				this.inverseAspectRatio = ((float) this.displayMetrics.heightPixels / this.displayMetrics.widthPixels);
			}
		}
	}

	public final void computeGrid() {
		// Refreshes the reflective lookup and hands over the context that isMenuKeyPresent needs
		// for ViewConfiguration.get.
		PermanentMenuKey.lookupMenuKeyMethod();
		PermanentMenuKey.setContext(this.context);
		boolean hasMenuButton = PermanentMenuKey.isMenuKeyPresent();
		// Check if device has a back button in the system
		KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		int orientation = this.context.getResources().getConfiguration().orientation;

		int resourceId = this.context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			this.statusBarHeight = this.context.getResources()
					.getDimensionPixelSize(resourceId);
		}
		resourceId = this.context.getResources().getIdentifier(
				"navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			this.navigationBarHeight = this.context.getResources()
					.getDimensionPixelSize(resourceId);
		}
		resourceId = this.context.getResources().getIdentifier(
				"navigation_bar_height_landscape", "dimen", "android");
		if (resourceId > 0) {
			this.navigationBarHeightLandscape = this.context.getResources()
					.getDimensionPixelSize(resourceId);
		}

		// Large and xlarge screens on API 11+ take the system bars into account
		if ((android.os.Build.VERSION.SDK_INT >= 11)
				&& ((this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) || (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE))) {
			// In this branch, an orientation that is neither portrait nor landscape leaves all
			// four grid sizes at their earlier values, which are zero on the first call.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				// For example, 800 × 1280 with 50 px bars gives gridHeight 1280, gridWidthAlt 750
				// and gridHeightAlt 1330.
				if (hasMenuButton || this.statusBarHeight == this.navigationBarHeight) {
					this.gridHeight = this.displayMetrics.heightPixels;
					this.gridWidth = this.displayMetrics.widthPixels;
					this.gridWidthAlt = (this.displayMetrics.widthPixels - this.statusBarHeight);
					this.gridHeightAlt = (this.displayMetrics.heightPixels + this.statusBarHeight);
				}

				else {
					// For example, 800 × 1280 with a 50 px status bar and a 96 px navigation bar
					// gives gridHeight 1230, gridWidthAlt 654 and gridHeightAlt 1376.
					this.gridHeight = (this.displayMetrics.heightPixels - this.statusBarHeight);
					this.gridWidth = this.displayMetrics.widthPixels;
					this.gridWidthAlt = (this.displayMetrics.widthPixels
							- this.navigationBarHeight - this.statusBarHeight);
					this.gridHeightAlt = (this.displayMetrics.heightPixels + this.navigationBarHeight);
				}

			} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (hasMenuButton || this.statusBarHeight == this.navigationBarHeight) {
					// Axes are swapped so gridHeight comes from widthPixels.
					this.gridHeight = (this.displayMetrics.widthPixels - this.statusBarHeight);
					this.gridWidth = (this.displayMetrics.heightPixels + this.statusBarHeight);
					this.gridWidthAlt = this.displayMetrics.heightPixels;
					this.gridHeightAlt = this.displayMetrics.widthPixels;
				} else {
					this.gridHeight = (this.displayMetrics.widthPixels
							- this.statusBarHeight - this.navigationBarHeight);
					this.gridWidth = (this.displayMetrics.heightPixels + this.navigationBarHeightLandscape);
					this.gridWidthAlt = (this.displayMetrics.heightPixels - this.statusBarHeight);
					this.gridHeightAlt = this.displayMetrics.widthPixels;
				}
			}
		}

		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// For example, 1080 × 1920 with a 75 px bar gives gridHeight 1845, gridWidth 1080,
			// gridWidthAlt 1005 and gridHeightAlt 1920.
			this.gridHeight = (this.displayMetrics.heightPixels - this.statusBarHeight);
			this.gridWidth = this.displayMetrics.widthPixels;
			this.gridWidthAlt = (this.displayMetrics.widthPixels - this.statusBarHeight);
			this.gridHeightAlt = this.displayMetrics.heightPixels;
		} else {
			// Every orientation other than portrait lands here, with the axes swapped so
			// gridHeight comes from widthPixels.
			this.gridHeight = (this.displayMetrics.widthPixels - this.statusBarHeight);
			this.gridWidth = this.displayMetrics.heightPixels;
			this.gridWidthAlt = (this.displayMetrics.heightPixels - this.statusBarHeight);
			this.gridHeightAlt = this.displayMetrics.widthPixels;
		}

		// An odd result drops by one so that half a cell is a whole pixel count. Continuing the
		// example: cellHeight 1845 / 10 = 184, cellWidth 1080 / 6 = 180, cellWidthAlt 1005 / 6 =
		// 167 → 166, and cellHeightAlt 1920 / 10 = 192.
		this.cellHeight = (this.gridHeight / this.columnCount);
		if ((this.cellHeight % 2) == 1) {
			this.cellHeight -= 1;
		}
		this.cellWidth = (this.gridWidth / this.rowCount);
		if ((this.cellWidth % 2) == 1) {
			this.cellWidth -= 1;
		}
		this.cellWidthAlt = (this.gridWidthAlt / this.rowCount);
		if ((this.cellWidthAlt % 2) == 1) {
			this.cellWidthAlt -= 1;
		}
		this.cellHeightAlt = (this.gridHeightAlt / this.columnCount);
		if ((this.cellHeightAlt % 2) == 1) {
			this.cellHeightAlt -= 1;
		}

		// x runs along the height and y along the width; index = x × rowCount + y gives each of 0
		// to rowCount × columnCount − 1 exactly once.
		for (int x = 0; x < this.columnCount; x++) {
			for (int y = 0; y < this.rowCount; y++) {
				int index = x * this.rowCount + y;

				// For x = 0, top = 92 − 922 = −830, and for y = 0, left = 90 − 540 = −450.
				int top = this.cellHeight * x + this.cellHeight / 2
						- this.gridHeight / 2;
				int left = this.cellWidth * y + this.cellWidth / 2
						- this.gridWidth / 2;
				// The Alt vertical position counts x from the far end: for x = 0, bottom = 192 × 9
				// + 96 − 960 = 864, and for y = 0, right = 83 − 502 = −419.
				int bottom = this.cellHeightAlt
						* (this.columnCount - 1 - x)
						+ this.cellHeightAlt / 2
						- this.gridHeightAlt / 2;
				int right = this.cellWidthAlt * y + this.cellWidthAlt / 2
						- this.gridWidthAlt / 2;

				// CellBounds takes its arguments in the order left, top, bottom, right; a later
				// call replaces entries under the same indices.
				this.cells.put(index, new CellBounds(left, top, bottom, right));
			}

		}
	}

	/**
	 * Landscape returns the Alt right value. An index with no entry, including any call before
	 * computeGrid, throws NullPointerException.
	 */
	public final int getCellLeft(int index) {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ((CellBounds) this.cells.get(index)).left
				: ((CellBounds) this.cells.get(index))
				.right;
	}

	public final int getCellTop(int index) {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ((CellBounds) this.cells.get(index)).top
				: ((CellBounds) this.cells.get(index)).bottom;
	}

	/**
	 * In landscape the Alt set is read with its axes swapped: grid width is gridHeightAlt, and
	 * below, cell width is cellHeightAlt.
	 */
	public final int getGridWidth() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? this.gridWidth
				: this.gridHeightAlt;
	}

	public final int getGridHeight() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? this.gridHeight
				: this.gridWidthAlt;
	}

	public final int getCellWidth() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? this.cellWidth
				: this.cellHeightAlt;
	}

	public final int getCellHeight() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? this.cellHeight
				: this.cellWidthAlt;
	}

	/*
	 * Icon size functions
	 */

	public final int getSmallIconSize() {
		// Integer math truncates: densityDpi 240 gives 7920 / 160 = 49.
		return this.displayMetrics.densityDpi * 33 / 160;
	}

	/**
	 * Normal screens in landscape use 68 dp (320 dpi gives 136 px). Large screens use 1.15 × 80
	 * dp, or 1.35 × 80 dp at density 0.75 or below. Small and xlarge screens keep 80 dp (320 dpi
	 * gives 160 px).
	 */
	public final int getButtonSize() {
		int orientation = this.context.getResources().getConfiguration().orientation;
		int defaultSize = this.displayMetrics.densityDpi * 80 / 160;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) // portrait
		{
			if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
				defaultSize = this.displayMetrics.densityDpi * 80 / 160;
			} else if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				if (this.displayMetrics.density <= 0.75)
					defaultSize = ((int) (1.35 * 80.0 * this.displayMetrics.densityDpi / 160.0));
				else {
					defaultSize = ((int) (1.15 * 80.0 * this.displayMetrics.densityDpi / 160.0));
				}
			}
		} else // landscape
		{
			if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL)
				defaultSize = this.displayMetrics.densityDpi * 68 / 160;
			else if (this.screenSizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE) {
				if (this.displayMetrics.density <= 0.75)
					defaultSize = ((int) (1.35 * 80.0 * this.displayMetrics.densityDpi / 160.0));
				else {
					defaultSize = ((int) (1.15 * 80.0 * this.displayMetrics.densityDpi / 160.0));
				}
			}
		}
		return defaultSize;
	}

	public final float getAspectRatio() {
		return this.aspectRatio;
	}

	public final float getInverseAspectRatio() {
		return this.inverseAspectRatio;
	}

	/**
	 * Returns the map itself, so later computeGrid calls change what callers hold.
	 */
	public final Map getCells() {
		return this.cells;
	}

	public final int getRowCount() {
		return this.rowCount;
	}

	public final int getColumnCount() {
		return this.columnCount;
	}

	// Other metrics

	public final int getSpacingPx() {
		// Scales by densityDpi, whereas the getters below scale by ydpi: 10 dp at 240 dpi gives 15
		// px.
		return ((int) (this.spacingDp * this.displayMetrics.densityDpi / 160.0f));
	}

	public final int getMarginPx() {
		return ((int) (this.hairlineDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getPaddingPx() {
		// For example, 4.5 dp at ydpi 320 gives 9 px; the cast truncates any fraction.
		return ((int) (this.paddingDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getGutterPx() {
		return this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? ((int) (this.gutterDp * this.displayMetrics.ydpi / 160.0f))
				: ((int) (this.gutterDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getLargeWidthPx() {
		return ((int) (this.largeWidthDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getMediumWidthPx() {
		return ((int) (this.mediumWidthDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getTouchTargetPx() {
		return ((int) (this.touchTargetDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getIconPx() {
		return ((int) (this.iconDp * this.displayMetrics.ydpi / 160.0f));
	}

	public final int getPxPerDp() {
		// Truncated, so ydpi 240 (1.5 px per dp) gives 1.
		return ((int) (this.displayMetrics.ydpi / 160.0f));
	}

	/**
	 * Null until initDisplay runs.
	 */
	public final String getDensityBucket() {
		return this.densityBucket;
	}
}
