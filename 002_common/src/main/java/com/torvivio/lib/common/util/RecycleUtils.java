/*
 * Frees bitmap memory held by a view tree. Starting from a root such as a window decor view, it
 * walks every descendant depth-first. It recycles the bitmaps behind backgrounds and ImageView
 * drawables and detaches them from their views. Recycled bitmaps cannot be drawn again, so the
 * tree must not be shown afterward.
 */
package com.torvivio.lib.common.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class RecycleUtils {

	public static void recycle(View decorView) {
		recursiveRecycle(decorView);
	}

	private static void recursiveRecycle(View root) {
		if (root == null) {
			return;
		}

		recycleBitmapDrawable(root.getBackground());
		// Detaching after recycling stops the view from referencing a dead bitmap.
		setBackground(root, null);

		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			int count = g.getChildCount();
			for (int i = 0; i < count; i++) {
				recursiveRecycle(g.getChildAt(i));
			}
		}

		if (root instanceof ImageView) {
			ImageView iv = (ImageView) root;
			recycleBitmapDrawable(iv.getDrawable());
			iv.setImageDrawable(null);
		}

	}
	
	public static void recycleBitmapDrawable(Drawable d) {
		if (d != null && d instanceof BitmapDrawable) {
			Bitmap bm = ((BitmapDrawable) d).getBitmap();
			// The recycled check skips bitmaps already freed, for example one shared by two views.
			if (bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private static void setBackground(View v, Drawable d) {
		// setBackground exists from Jelly Bean onward; setBackgroundDrawable serves earlier
		// versions.
		if (SdkUtils.isJellyBeanSupported()) {
			v.setBackground(d);
		} else {
			v.setBackgroundDrawable(d);
		}
	}

}
