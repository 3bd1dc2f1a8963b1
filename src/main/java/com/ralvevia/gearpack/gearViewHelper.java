/*
 * Turns gear JSON into the matching gp* view, and loads and resizes bitmaps for those views.
 * createGearView passes the gear's type through the native UtilGearType and picks a factory by
 * comparing the result with gearProperty.GearType ordinals. The bitmap methods resolve file names
 * to paths through gpJNIInterface. The resizers copy pixels into a byte array, let a native
 * routine process them and read the result from gearpackEngine's shared output buffer.
 */
package com.ralvevia.gearpack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;

import com.ralvevia.gearpack.ui.gpAdBanner;
import com.ralvevia.gearpack.ui.gpAdNative;
import com.ralvevia.gearpack.ui.gpButton;
import com.ralvevia.gearpack.ui.gpCarousel;
import com.ralvevia.gearpack.ui.gpImage;
import com.ralvevia.gearpack.ui.gpLabel;
import com.ralvevia.gearpack.ui.gpList;
import com.ralvevia.gearpack.ui.gpRootView;
import com.ralvevia.gearpack.ui.gpRow;
import com.ralvevia.gearpack.ui.gpText;
import com.ralvevia.gearpack.ui.gpView;
import com.ralvevia.gearpack.utils.gpBitmap;
import com.ralvevia.gearpack.utils.gpBitmapCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class gearViewHelper {
	public static final String TAG = "gearViewHelper";

	/**
	 * Returns null for spacer gears ("spacer" equal to "true") and when the JSON fails to parse or
	 * lacks "type" or "spacer". Any type not matched below is built as a plain gpRootView.
	 */
	public static gpView createGearView(Context context, String json,
			ViewGroup viewGroup, gearViewController controller, gearDataSourceContext dataSourceContext) {
		gpView view = null;

		try {
			JSONObject jsonObject = new JSONObject(json);
			String type = jsonObject
					.getString("type");
			// is spacer
			String spacer = jsonObject.getString("spacer");
			if (spacer.equals("true")) {
				return null;
			}

			// Create items
			int gearType = gpJNIInterface.UtilGearType(type);
			
			if (gearType == gearProperty.GearType.Button.ordinal()) {
				view = gpButton.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.Label.ordinal()) {
				view = gpLabel.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.Text.ordinal()) {
				view = gpText.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.Image.ordinal()) {
				view = gpImage.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.Row.ordinal() || 
					gearType == gearProperty.GearType.ListItem.ordinal()) {	
				// ListItem is treated as Row
				view = gpRow.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.AdBanner.ordinal()) {	
				view = gpAdBanner.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.NativeAd.ordinal()) {	
				view = gpAdNative.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.Carousel.ordinal()) {
				view = gpCarousel.create(context, json, viewGroup, controller, dataSourceContext);
			} else if (gearType == gearProperty.GearType.List.ordinal()) {	
				view = gpList.create(context, json, viewGroup, controller, dataSourceContext);
			} else {
				view = gpRootView.create(context, json, viewGroup, controller, dataSourceContext);
			}					

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return view;
	}

	public static Bitmap getBitmap(Context context, String filename) {
		Bitmap bitmap = null;
		String path = gpJNIInterface.ConfigGetPathForFileName(filename);
		
		try {
			bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(path);
			
			if (bitmap != null) {
				return bitmap;
			}
			
			//
			// Check @2X image file
			//
			String twox_path = path.substring(0, path.length() - 4) + "@2x.png";

			// Android Heap Memory
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Density scaling is off, so the pixels keep the file's size, decoded as ARGB_8888.
			options.inScaled = false;
			options.inDensity = 0;
			options.inTargetDensity = 0;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = false;
			
			bitmap = BitmapFactory.decodeFile(twox_path, options);
			
			if (bitmap == null) {
				bitmap = BitmapFactory.decodeFile(path, options);
			}			
			
			if (bitmap != null) {
				gpBitmapCache.getInstance().addBitmapToMemoryCache(path, bitmap);
				return bitmap;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Appends .png when the path contains no ".png" anywhere, ignoring case: "icon" becomes
	 * "icon.png", and "Icon.PNG" is unchanged.
	 */
	public static String checkImageFile(String path) {
		if (path.toLowerCase().contains(".png") == false) {
			return path + ".png";
		}

		return path;
	}

	/**
	 * Decodes without the cache and with default options; the bitmap may be null when the file
	 * does not decode.
	 */
	public static gpBitmap getGpBitmap(String filename) {
		gpBitmap gpbitmap = null;
		
		Log.d(TAG, "### getGpBitmap");
		Log.d(TAG, "filename = " + filename);
		String path = gpJNIInterface.ConfigGetPathForFileName(filename);
		Log.d(TAG, "path = " + path);
		try {
			//
			// Android Heap Memory
			//
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			
			gpbitmap = new gpBitmap(bitmap, options, path);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return gpbitmap;

	}

	/**
	 * Cap insets are 40% of each side, truncated: a 100 x 50 bitmap gives xInset 40 and yInset 20,
	 * passed as 19, 39, 20, 40.
	 */
	public static NinePatchDrawable getNinePatchDrawable(Context context, Bitmap bitmap) {
		
		int xInset = (int) (bitmap.getWidth() * 0.4f);
		int yInset = (int) (bitmap.getHeight() * 0.4f);		
		
		return gpNinePatchBitmapFactory.createNinePatchWithCapInsets(context.getResources(), bitmap, yInset-1, xInset-1, yInset, xInset, null);
	}

	public static Bitmap getNinePatchBitmap(Context context, Bitmap bitmap, float width, float height) {
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			// Sized at 4 bytes per pixel, as an ARGB_8888 source needs.
			byte[] array = new byte[w * h * 4];
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.nativeOrder());
			
			bitmap.copyPixelsToBuffer(buffer);
			byte[] byteArray = buffer.array();
			
			boolean bProcess = false;
			float screenDensity = gearpackEngine.getInstance().getScreenDensity();
			// The target size is divided by half the screen density, so 300 at density 3 gives
			// 200.
			int resized_width = (int) ( width / ( screenDensity * 0.5));
			int resized_height =  (int) ( height / ( screenDensity * 0.5));
			
			byte[] output = new byte[0];
			bProcess = gpJNIInterface.UtilCreate9patch(byteArray, w, h, resized_width, resized_height);

			if (bProcess) {
				// The native routine leaves its pixels in the engine's output buffer, which is
				// read only when the routine reports success.
				output = gearpackEngine.getInstance().getOutputBuffer();
			}

			if (output != null) {
				if (output.length > 0) {
					try {
						Bitmap new_bm = Bitmap.createBitmap(resized_width, resized_height, Bitmap.Config.ARGB_8888);
						ByteBuffer buf = ByteBuffer.wrap(output);
						new_bm.copyPixelsFromBuffer(buf);
	
						return new_bm;
	
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	
		return null;
	}

	
	/**
	 * Uses the same steps as getNinePatchBitmap but divides by the full density (300 at density 3
	 * gives 100); on failure it returns the original bitmap instead of null.
	 */
	public static Bitmap getResizeImageBilinear(Context context, Bitmap bitmap, float width, float height) {
		if (bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();

			byte[] array = new byte[w * h * 4];
			ByteBuffer buffer = ByteBuffer.wrap(array);
			buffer.order(ByteOrder.nativeOrder());
			
			bitmap.copyPixelsToBuffer(buffer);
			byte[] byteArray = buffer.array();
			
			boolean bProcess = false;
			float screenDensity = gearpackEngine.getInstance().getScreenDensity();
			int resized_width = (int) ( width / screenDensity);
			int resized_height =  (int) ( height / screenDensity);
			
			byte[] output = new byte[0];
			bProcess = gpJNIInterface.UtilResizeImageBilinear(byteArray, w, h, resized_width, resized_height);
			if (bProcess) {
				output = gearpackEngine.getInstance().getOutputBuffer();
			}

			if (output != null) {
				if (output.length > 0) {
					try {
						// ARGB_4444 takes 2 bytes per pixel; output too short for the new bitmap
						// makes the copy throw, and the original bitmap is returned.
						Bitmap new_bm = Bitmap.createBitmap(resized_width, resized_height, Bitmap.Config.ARGB_4444);
						ByteBuffer buf = ByteBuffer.wrap(output);
						new_bm.copyPixelsFromBuffer(buf);
	
						return new_bm;
	
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	
		return bitmap;		
	}

	public static int getDisplayWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		return dm.widthPixels;
	}
	
	public static int getDisplayHeight(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		return dm.heightPixels;
	}

	/**
	 * Multiplies dp by the density, so 10 dp at density 2.0 is 20 px; convertPx2Dp divides
	 * instead.
	 */
	public static float convertDp2Px(float dp, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		return dp * dm.density;
	}

	public static float convertPx2Dp(int px, Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();

		return px / dm.density;
	}	
}
