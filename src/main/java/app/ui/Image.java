/*
 * Wraps an Android bitmap as an image that can be created blank, from pixels, from a stream, from
 * a byte array or from an app asset, and scaled to a new size. Width and height read 0 when no
 * bitmap is held.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.main.JZlaucher.MainActivity;

import java.io.IOException;
import java.io.InputStream;

public final class Image {
	private Bitmap bitmap = null;
	
	public static final Image createBlank(int width, int height) {
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}
	
	public static Image scale( Image src, int nw, int nh )
    {
        // Incoming image dimensions
        int w = src.bitmap.getWidth();
        int h = src.bitmap.getHeight();
        
        // Generic matrix class
        Matrix mat = new Matrix();
        
        // Create scaling transformation and apply
        mat.postScale((float) nw / w, (float) nh / h);
        // The float cast keeps fractional factors: 100x50 scaled to 150x100 uses 1.5 and 2.0,
        // where integer division would give 1 and 2. Filtering is on.
        Bitmap scaledBitmap = Bitmap.createBitmap(src.bitmap, 0, 0, w, h, mat, true);
        
        return new Image(scaledBitmap);
    }
	
	public final static Image decode(InputStream in) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		
		// BitmapFactory returns null for data it cannot decode; that becomes an IOException.
		if (bitmap == null) {
			throw new IOException();
		}
		
		return new Image(bitmap);
	}
	
	public static final Image loadAsset(String path) throws IOException {
		// The path is appended to "res", so "/icon.png" opens asset "res/icon.png"; the stream is
		// closed once decoding ends.
		try (InputStream in = MainActivity.instance.getResources().getAssets().open("res" + path)) {
			return Image.decode(in);
		}
	}
	
	public final static Image decodeBytes(byte[] buf, int length) {
		final Bitmap bitmap = BitmapFactory.decodeByteArray(buf, 0, length);
		
		// Undecodable bytes raise IllegalArgumentException here, unlike the IOException from
		// decode.
		if (bitmap == null) {
			throw new IllegalArgumentException("Could not decode image data");
		}
		
		return new Image(bitmap);
	}
	
	private Image(final Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	public static final Image createFromPixels( final int[] pixels, final int width, final int height ) {
		return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}
	
	public final android.graphics.Bitmap getBitmap() {
		return bitmap;
	}
	
	public final void readPixels(final int[] pixels, final int offset, final int width, final int height ) {
		if (bitmap != null) {
			bitmap.getPixels(pixels, 0, offset, 0, 0, width, height);
		}
	}
	
	public final int getWidth() {
		return bitmap == null ? 0 : bitmap.getWidth();
	}
	
	public final int getHeight() {
		return bitmap == null ? 0 : bitmap.getHeight();
	}
	
	public final Graphics toCanvas() {
		return new Graphics(bitmap);
	}
}
