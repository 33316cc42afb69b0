package net.fenvofen.middleschoolpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ReadFile {
	/** The picture stored in the asset at path, or null when it can't be read. */
	public static Bitmap ReadImage(String path, Context context) {
		try {
			InputStream is = context.getAssets().open(path);
			// decodeStream also gives null for data it cannot decode, so null covers both a
			// missing asset and a bad picture.
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (IOException ex) {
			return null;
		}
	}
}
