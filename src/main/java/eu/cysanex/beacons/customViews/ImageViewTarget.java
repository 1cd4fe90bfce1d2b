/*
 * An ImageView that also acts as a Picasso Target, so loaded bitmaps, or thumbnails passed in
 * directly, are shown center-cropped on a transparent background. Bitmaps larger than the last
 * measured view size are first scaled down. setImageURL must run before saveImage, because the
 * saved file takes its name from the URL's last path segment. saveImage writes a JPEG into the
 * app's files directory, and getImageFile then returns it.
 */
package eu.cysanex.beacons.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import eu.cysanex.beacons.utils.PhotoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageViewTarget extends ImageView implements Target {

	private File image;
	
	// Image view resize width and height
	private static int imv_width = 0;
	private static int imv_height = 0;
	
	private String fileName;
	private boolean saveImage = false;
	/**
	 * Stays -1 until setPos is called.
	 */
	private int pos = -1;
	
	private Context context;
	
	public ImageViewTarget(Context context) {
		super(context);
		// The application context is kept so that saveImage can reach the files directory without
		// holding the Activity.
		this.context = context.getApplicationContext();
	}

	public ImageViewTarget(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context.getApplicationContext();
	}

	public ImageViewTarget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context.getApplicationContext();
	}

	@SuppressLint("NewApi")
	public ImageViewTarget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.context = context.getApplicationContext();
	}

	
	public void setImageURL(String url) {

		String[] parts = url.split("/");
		fileName = parts[parts.length-1];
		// Only sets the flag and the file name; it does not load anything.
		this.saveImage = true;
	}
	
	public void setThumbnail(Bitmap bitmap) {
		if (bitmap!=null) {
			setScaledBitmap(bitmap,null);
		}
	}
	
	@Override
	public void onBitmapFailed(Drawable drawable) {
		Log.d("Gallery Test", "on bitmap failed");
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		setScaledBitmap(bitmap,from);
	}
	
	private void setScaledBitmap (Bitmap bitmap, Picasso.LoadedFrom from) {
		// Update width-height whenever the view has been measured
		if ((this.getWidth() > 0) || (this.getHeight() > 0)) {
			// The size fields are static, so a view not yet laid out reuses the size last measured
			// by any instance. Until one has been measured, imv_width stays 0 and no scaling
			// happens.
			imv_width = this.getWidth();
			imv_height = this.getHeight();
		}

		// Set image directly if width is 0 (images could be from thumbnails, ...)
		// or image has smaller dimensions than image view
		if (imv_width>0  &&
				(bitmap.getWidth() > imv_width 
				|| bitmap.getHeight() > imv_height)) {

			// The target size comes back in a Bundle under the resultWidth and resultHeight keys.
			Bundle b = PhotoUtils.resizeWithAspectRatio(bitmap.getWidth(), bitmap.getHeight(), imv_width, imv_height);
			int w = b.getInt("resultWidth");
			int h = b.getInt("resultHeight");

			bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
		}

		setBackgroundResource(android.R.color.transparent);
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		setImageBitmap(bitmap);
	}

	@Override
	public void onPrepareLoad(Drawable drawable) {
	}
	
	// Saves the image into the app's files directory
	public void saveImage(Bitmap bitmap) {
		if (fileName != null 
				&& fileName.length() > 0) {
			try {
				// A later save with the same file name writes to the same path.
				image = new File (context.getFilesDir() + File.separator + fileName);
				image.createNewFile();
				FileOutputStream out = new FileOutputStream(image);
				bitmap.compress(Bitmap.CompressFormat.JPEG,100, out);
				out.close();
				Log.d("ImageViewTarget","Image saved");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.e("ImageViewTarget","Trying to save image when image URL is not set!");
		}
	}
	
	// Returns the saved image file
	public File getImageFile() {
		// Null until saveImage has run with a file name set.
		return image;
	}
	
	public void setPos (int pos) {
		this.pos = pos;
	}
	
	public int getPos() {
		return this.pos;
	}

}
