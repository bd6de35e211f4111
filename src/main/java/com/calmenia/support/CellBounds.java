package com.calmenia.support;

/** One grid cell's offsets from the grid centre, in both orientations. */
final class CellBounds {
	final int left, top, bottom, right;

	CellBounds(int left, int top, int bottom, int right) {
		this.left = left;
		this.top = top;
		this.bottom = bottom;
		this.right = right;
	}
}
