package com.dalmeria.studio.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalmeria.studio.FlushedInputStream;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.RemoteContent;
import com.dalmeria.studio.TaskListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A container for images.
 */
public class ImageRecord extends LinkedHashMap<String, Object> {
	private static final boolean DEBUG = false;
	private static final long serialVersionUID = 1L;
	/**
	 * Shared by all records. It maps a URL to the latest load task started for it, so the static
	 * cancelLoading(String) can find it. A later load of the same URL replaces the earlier entry, and
	 * a finished load removes its own.
	 */
	private static final Record mTasks = new Record();
	
	/** In this mode original file will not be resized. It will be fitted so whole image
	 * can be seen. There would be padding areas in invisible parts. */
	public static final String MODE_NONE = null;
	/** In this mode image will take out FULL width and height without padding.
	 * Part of image might be clipped. */
	public static final String MODE_CLIP = "clip";
	/** In this mode image will take place if its minimal dimension is resized to
	 * desired mWidth and mHeight. Part of image might be clipped. */
	public static final String MODE_WRAP = "wrap";
	/** In this mode image will be resized within bounds with its proportions kept.
	 * There might be paddings. */
	public static final String MODE_MATCH = "match";
	/** Web service for manipulating images stored somewhere on Web.
	 * URL is built in the following format:<pre>
	 * ?size=WxH&mode=mode&src=url
	 * </pre> */
	public final static String URL_MANICURE = "http://imageresizer.example/";

	/** Information image record that some external listener should know about */
	public interface Listener {
		/**
		 * Will be called when an image is inserted
		 */
		Drawable onImageLoad(ImageView imageView, Drawable drawableImage);
	}
	private Integer mPreloader;
	private String mURL;
	public int mWidth;
	public int mHeight;
	private final float mDensity;
	private Listener mListener;
	private boolean mLocal;
	private final int MAX_TRIES = 3;
	private final String mMode;
	private boolean useCache = true;
	private String mCacheName = null;
	private Context mContext;
	private AsyncTask<Object, File, BitmapDrawable> asyncTask = null;
	private Animation mAnimation;
	private Animation.AnimationListener mAnimationListener;
	private String mBackgoundColor = null;

	private CompressFormat mFormat = null;
	private final String mUniqueId;
	private final HashMap<String, SoftReference<Drawable>> mDrawableSoftReference = new HashMap<String, SoftReference<Drawable>>();
	private TaskListener<Drawable> mOnLoadingCompleteListener;

  /**
   *
   * @param context {@link Context}
   * @param URL {@link String}
   * @param width {@link Integer} in dp
   * @param height {@link Integer} in dp
   * @param useDensityPixels {@link Boolean} should it count in dp or pixel dimensions
   * @param mode {@link String}
   */
	public ImageRecord(Context context, String URL, Integer width, Integer height, Boolean useDensityPixels,
										 String mode) {
		mContext = context;
		setURL(URL);
		mWidth = width != null ? width : 0;
		mHeight = height != null ? height : 0;
		// Density scales every dp size into pixels. For example, 100 dp at density 1.5 gives 150
		// px, both for the view's layout and for the resize request.
		mDensity = useDensityPixels ? mContext.getResources().getDisplayMetrics().density : 1;
		// The mode is forced to MODE_NONE whenever either size is zero, so a 200x0 record never
		// asks for clip, wrap or match.
		mMode = mWidth == 0 || mHeight == 0 ? MODE_NONE : mode;
		setAnimation(android.R.anim.fade_in);

		// Taken after the URL, size and mode are set, because toString() builds the id from them,
		// for example "host/a.jpg#ImageRecord 100w50". It keys this record's in-memory drawable.
		mUniqueId = toString();
	}

	private void setURL(String URL) {
		if (URL!=null){
			// A leading '/' marks a local file path, which is kept as given. Anything else goes
			// through Global.validURL.
			mLocal = URL.length() > 0 && URL.charAt(0) == '/';
			mURL = mLocal ? URL : Global.validURL(URL);
			// The fragment is stripped because toString() appends its own "#ImageRecord ..." part,
			// and the URL also feeds the cache file name.
			mURL = mURL.replaceAll("#.*", "");
		}
	}

	public void setPreloader(int resourceId){
		mPreloader = resourceId;
	}

	public boolean showImage(final ImageView imageView) {
		return showImage(imageView, 0);
	}

  private boolean showImage(final ImageView imageView, final int iteration) {
		boolean shown = false;
		// Only wrap and match force the view to the requested size. Clip and none leave the layout
		// as it is.
		if (mMode != MODE_NONE && mMode != MODE_CLIP && mWidth != 0 && mHeight != 0) {
			imageView.getLayoutParams().width = (int) (mWidth * mDensity);
			imageView.getLayoutParams().height = (int) (mHeight * mDensity);
		}

		// The preloader, or an empty image, replaces whatever a recycled view was still showing.
		if (mPreloader != null && mPreloader > 0){
			imageView.setImageResource(mPreloader);
		} else {
			imageView.setImageDrawable(null);
		}

		if (mURL != null && !mURL.equals("")) {
			if (tryCache() != null){
				imageView.setImageDrawable(tryCache());
				shown = true;
			} else {
				// Tags the view with this URL. applyImage compares the tag, so a late result for a
				// view that was since reused by another record is dropped.
				imageView.setContentDescription(mURL);

				try {
					getDrawable(new ImageDownloaderListener() {
						@Override
						public void onComplete(BitmapDrawable bitmap,
								boolean fromCache) {
							// For a cache file, this runs synchronously on the calling thread.
							// Otherwise it runs in onPostExecute on the main thread.
							applyImage(imageView, bitmap, true);	
						}
						
					}, 0);
				} catch (Exception e) {
					Global.debug("Image record could not apply the image", Global.WARNING);
					e.printStackTrace();
				}
				
				shown = true;
			}
		}
		
		return shown;
	}

	/**
	 *
	 * @param imageView Destination widget
	 * @param drawableImage in-use drawable
	 * @param animate apply animation after loading
	 */
	private void applyImage(ImageView imageView, Drawable drawableImage, boolean animate){
		if (drawableImage != null){
			if (mListener != null) {
				mListener.onImageLoad(imageView, drawableImage);
			}

			// Drops the result unless the view still carries this record's URL tag. In that case
			// the listener has already been told, but the view is not touched.
			if (imageView.getContentDescription().equals(mURL)) {
				imageView.setImageDrawable(putDrawable(drawableImage));
			} else {
				return;
			}

			if (animate && mAnimation != null) {
				if (mAnimationListener != null) {
					mAnimation.setAnimationListener(mAnimationListener);
				}
				// Keeps the animation's final frame, so a fade-in does not snap back to its start
				// state.
				mAnimation.setFillAfter(true);
				imageView.startAnimation(mAnimation);
			}
		}
	}

	public static void setImage(Record args, String key, ImageRecord image){
		// Replaces the value under key with a copy of image that points at the URL stored there. A
		// null value keeps image's own URL.
		args.put(key, image.clone(args.get(key)));
	}

	public static void setImage(RecordSet argss, String key, ImageRecord image){
		for (Record args : argss){
			setImage(args, key, image);
		}
	}

	public ImageRecord clone(String URL){
		// mDensity != 1 stands in for useDensityPixels. On a density 1.0 screen both choices give
		// the same pixels anyway.
		return new ImageRecord(mContext, URL != null ? URL : mURL, mWidth, mHeight, mDensity != 1, mMode);
	}

  /**
   * Determines Cache storage file for current {@link ImageRecord}
   * @return {@link File} if useCache is in place, Otherwise it returns null
   */
	private File getCacheStorage() {
		File cache = null;
		if (useCache) {
			String fileName = mCacheName;

			if (fileName == null) {
				// reading cache name
				fileName = mURL.subSequence(mURL.indexOf("://") + 3, mURL.length()).toString();
				String connector = getConnector(mMode);
				String theFile = fileName.split("/")[fileName.split("/").length - 1];

				fileName = fileName.replace(theFile, mWidth + connector + mHeight
						+ "_" + theFile).replaceAll("[|<>]", "_");
			}

			String outPath;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && mContext.getExternalCacheDir() != null){
				outPath = mContext.getExternalCacheDir().getPath();
			} else {
				outPath = mContext.getCacheDir().getPath();
			}

			String cachePath = outPath + File.separator + ".thumbs" + File.separator + fileName;

			// A full path over 127 characters is replaced by the md5 of the name. The image
			// extension is kept, so saveBitmap can still pick a format.
			int MAX_FILE_NAME = 127;
			if (cachePath.length() > MAX_FILE_NAME) {
				cachePath = outPath + File.separator + ".thumbs" + File.separator + Global.md5(fileName);
				ArrayList<String> ext = Global.match("\\.(jpe?g|png|gif)\\b", fileName, 2);

				if (ext != null && ext.size() > 0)
					cachePath += ext.get(0);
			}

			try {
				// Percent escapes are decoded first, so the folder check below sees the real path.
				cache = new File(URLDecoder.decode(cachePath, "UTF-8"));
				File thumbs = new File(URLDecoder.decode(outPath + File.separator + ".thumbs", "UTF-8"));
				// Any name that resolves outside ".thumbs", for example through "..", gives no
				// cache file.
				if (!isInsideFolder(thumbs, cache)) {
					Global.debug("Cache file lies outside of the cache folder: " + cachePath, Global.WARNING);
					cache = null;
				}
			} catch (UnsupportedEncodingException e) {
				cache = null;
			}
		}
		return cache;
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			// The trailing separator stops a sibling folder such as ".thumbsX" from passing the
			// prefix test.
			String base = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Modify file to Manicure supported URL format<br>
	 * @return <b>null</b> if file is local
	 * @throws IllegalArgumentException
	 */
	private String getManicureUrl() throws IllegalArgumentException{
		Integer width = (int) (mWidth * mDensity);
		Integer height = (int) (mHeight * mDensity);

		if (mLocal) {
			return null;
		}

		// With both sizes zero, the original URL is used. With one size zero, that side is left
		// blank, for example "size=150x".
		if (mWidth == 0 && mHeight == 0) {
			return mURL;
		}

		// Sizes are in pixels: mWidth 100 at density 1.5 is sent as 150.
		String url = URL_MANICURE + "?size=" + (width != 0 ? width : "") + "x" + (height != 0 ? height : "");

		// add mode parameter if needed
		if (mMode != MODE_NONE)
			url += "&mode=" + mMode;

		// choose link procedure with or without background
		if (getBackgoundColor() != null && !getBackgoundColor().equals(""))
			url += "&src=" + Uri.encode(mURL)
					+ "&bg=" + Uri.encode(getBackgoundColor());
		else
			url += "&src=" + Uri.encode(mURL);

		return url;
	}

	/**
	 * reading Bitmap file from sdcard
	 * @param fileName {@link File}
	 * @return {@link Bitmap}
	 * @throws IOException
	 */
	public Bitmap readBitmapFromFile(File fileName) throws IOException {
		FileInputStream stream = new FileInputStream(fileName);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(new FlushedInputStream(stream));
		} finally {
			if (stream != null)
				stream.close();
		}

		return bitmap;
	}

	/**
	 * Saving image on sdcard
	 * @param image {@link Bitmap}
	 * @param file {@link File}
	 */
	private void saveBitmap(Bitmap image, File file) {
		String fileName = file.getAbsolutePath();
		CompressFormat format = mFormat;

		try {
			file.getParentFile().mkdirs();
			if (format == null) {
				// Without a forced format, the extension decides. "gif" is re-encoded as JPEG. The
				// regexes then catch names like "x.jpg?v=2".
				String ext = fileName.substring(fileName.lastIndexOf('.') + 1);

				if (ext.equals("jpg")
						|| ext.equals("jpeg")
						|| ext.equals("gif"))
					format = CompressFormat.JPEG;

				else if (ext.equals("png"))
					format = CompressFormat.PNG;

				else if (Global.match("\\.jpe?g\\b", fileName, 2) != null)
					format = CompressFormat.JPEG;

				else if (Global.match("\\.png\\b", fileName, 2) != null)
					format = CompressFormat.PNG;
			}

			// The exception is caught below, so an unknown type only logs, and no file is written.
			if (format == null)
				throw new IOException("Uknown filetype for file: " + fileName);

			new File(fileName).getParentFile().mkdirs();

			FileOutputStream out = new FileOutputStream(fileName);
			try {
				// Quality 80 applies to JPEG. PNG is lossless and ignores it.
				image.compress(format, 80, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (Exception e) {
			Global.debug("Error saving image to: " + fileName, Global.WARNING);
			e.printStackTrace();
		}
	}

	/**
	 * Decode bitmap from given file path, with given Width and Height. <br>
	 * <br>
	 * Included to ensure existence of proper bitmap size and also
	 * to avoid OutOfMemoryException in creation of bitmaps bigger than
	 * particular widget size.
	 * @param filePath {@link String}
	 * @param desiredWidth {@link Integer}
	 * @param desiredHeight {@link Integer}
	 * @return scaled {@link Bitmap}
	 */
	@SuppressWarnings("JavaDoc")
	public static Bitmap decodeScaledFile(String filePath, int desiredWidth,
																				int desiredHeight) {
		//First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = getImageOriginalDimension(filePath);

		// Rounded ratios are used, and the smaller one becomes inSampleSize. For example, 1000x800
		// requested at 200x200 gives ratios 5 and 4, so 4 is used and decodes to about 250x200.
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;

		// Calculate inSampleSize; with neither size given the file is decoded whole
		if ((desiredWidth > 0 || desiredHeight > 0) && (imageWidth > desiredWidth || imageHeight > desiredHeight)) {

			// Calculate ratios of height and width to requested height and width
			final int widthRatio = Math.round((float) imageWidth / (float) desiredWidth);
			final int heightRatio = Math.round((float) imageHeight / (float) desiredHeight);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			options.inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * Does not read image to memory. Only decodes image dimensions.
	 * @param path {@link String}
	 * @return {@link android.graphics.BitmapFactory.Options}
	 */
	@SuppressWarnings("JavaDoc")
	public static BitmapFactory.Options getImageOriginalDimension(String path) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// Fills only outWidth and outHeight. No pixel memory is allocated.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		return options;
	}

	/**
	 * Attempts to cancel the running load of this record.
	 *
	 * @return <tt>true</tt> if there was a load that was not yet cancelled;
	 * <tt>false</tt> otherwise.
	 */
	public boolean cancelLoading() {
		// cancel(true) may interrupt the running download or decode.
		if (asyncTask != null && !asyncTask.isCancelled()) {
			asyncTask.cancel(true);
			return true;
		}

		return false;
	}

	@SuppressLint("NewApi")
	private void getDrawable(ImageDownloaderListener imageDownloadListener, final int iteration) throws IOException{
		File cache = getCacheStorage(); // cropping thumbnail file for cache

		// link
		final String manicureURL = getManicureUrl();

		// A cache hit is read from disk on the calling thread and delivered before this method
		// returns.
		if (cache != null && cache.exists() && !cache.isDirectory()){
			imageDownloadListener.onComplete(new BitmapDrawable(mContext.getResources(), readBitmapFromFile(cache)), true);

		// if no cache or cache creation impossible then download large image
		} else if (Global.hasNetworkConnection()) {

			asyncTask = new AsyncTask<Object, File, BitmapDrawable>() {

				protected BitmapDrawable doInBackground(Object... params) {
					try {
						Bitmap bitmap = null;

						// Checked again in the background, since another task may have written the
						// file in the meantime.
						if (cache != null && cache.exists() && !cache.isDirectory()) {
							bitmap = readBitmapFromFile(cache);

						} else {

							if (!mLocal) { //valid url will be there
								bitmap = RemoteContent.readImage(manicureURL);

							} else { // there is a local file to be used as a source
								bitmap = decodeScaledFile(mURL, (int) (mWidth * mDensity), (int) (mHeight * mDensity));
							}

							// A cancelled task does not write to the cache, so the file is not
							// written from a load that was abandoned.
							if (!isCancelled()) { // do not save if cancelled
								if (cache != null && bitmap != null) { // if image exists
									saveBitmap(bitmap, cache);
								} else {
									Global.debug("Cache file could not be determined.", Global.VERBOSE);
								}
							}
						}
						System.gc();

						// No bitmap, even without an exception, counts as a failed attempt.
						return bitmap != null ? new BitmapDrawable(mContext.getResources(), bitmap) : null;
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

				protected void onPostExecute(BitmapDrawable bitmap) {
					// A finished load leaves the shared map, unless a later load of the URL replaced it there.
					if (mTasks.getObject(mURL) == this) {
						mTasks.remove(mURL);
					}

					if (bitmap != null){
						imageDownloadListener.onComplete(bitmap, false);

					} else if (iteration + 1 < MAX_TRIES) { //try all over again
						try {
							getDrawable(imageDownloadListener, iteration + 1);
						} catch (IOException e) {
							e.printStackTrace();
							logError();
							imageDownloadListener.onError(-1);
						}

					} else {
						// After the last attempt, both mOnLoadingCompleteListener and the caller's
						// ImageDownloaderListener hear of the failure.
						Global.debug("Image record could not apply bitmap after " + (iteration + 1) + " tries.", Global.WARNING);
						logError();
						imageDownloadListener.onError(-1);
					}
				}

				@Override
				protected void onCancelled() {}
			};

			// THREADING POOL EXECUTOR
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// On API 11 and later, the pool executor lets many images load in parallel instead
				// of one after another.
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				asyncTask.execute();
			}

			// Registered after start. A second load of the same URL overwrites the entry.
			mTasks.put(mURL, asyncTask);
		} else {
			imageDownloadListener.onError(-1);
		}
	}

  /**
   * Connector character between width and height for the given mode,
   * used in cache file names and in {@link #toString()}
   * @param mode {@link String}
   * @return String
   */
	private String getConnector(String mode) {
		if (mode != null) {
			if (mode.equals(MODE_WRAP)) {
				return "w";
			} else if (mode.equals(MODE_CLIP)) {
				return "c";
			}
		}

		return "x";
	}

	private void logError() {
		if (mOnLoadingCompleteListener != null){
			mOnLoadingCompleteListener.onError(-1);
		}		
	}

	/**
	 * Density in display (used for manicure resize)
	 *
	 * @param context {@link Context}
	 * @return {@link Float}
	 */
	public static float getDensity(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.density;
	}

	@SuppressWarnings("deprecation")
	public static int getScreenWidth(Activity context){
		return context.getWindowManager().getDefaultDisplay().getWidth();
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeight(Activity context){
		return context.getWindowManager().getDefaultDisplay().getHeight();
	}

	public void setOnLoadingCompleteListener(
		TaskListener<Drawable> onLoadingCompleteListener) {
		mOnLoadingCompleteListener = onLoadingCompleteListener;
	}

  /**
   * Put drawable to Image cache
   * @param bitmap to put
   * @return the given drawable
   */
	private Drawable putDrawable(Drawable bitmap){
		mDrawableSoftReference.put(mUniqueId, new SoftReference<Drawable>(bitmap));
		
		return bitmap;
	}
	
	private Drawable tryCache(){
		// The referent may have been cleared by the garbage collector, in which case this returns
		// null and the image is loaded again.
		if (mDrawableSoftReference != null && mDrawableSoftReference.containsKey(mUniqueId)){
		return mDrawableSoftReference.get(mUniqueId).get();
			
		} else {
			return null;
		}
	}
	
	public String getBackgoundColor() {
		return mBackgoundColor;
	}
	
	/**
	 * Set html color label for manicure image background
	 * @param backgoundColor
	 */
	public void setBackgoundColor(String backgoundColor) {
		this.mBackgoundColor = backgoundColor;
	}
	
	public void setFormat(CompressFormat format){
		this.mFormat = format;
	}

	public void setAnimation(Animation animation) {
		mAnimation = animation;
	}

	public void setAnimation(int animationFadeIn) {
		setAnimation(AnimationUtils.loadAnimation(mContext, animationFadeIn));
	}

	public void setAnimationListener(Animation.AnimationListener animationListener) {
		this.mAnimationListener = animationListener;
	}
	
	public ImageRecord setListener(Listener listener) {
		this.mListener = listener;
		return this;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}
	
	public void disableCache() {
		useCache = false;
	}

	public void setForcedCacheFilename(String fileName) {
		// TODO: Protect the fileName from crazy hackers
		mCacheName = fileName;
	}
	
	public void setForcedExtension(CompressFormat extension){
		mFormat = extension;
	}
	
	public String getURL() {
		return mURL;
	}
	
	public String getUniqueIdentifier(){
		return mUniqueId;
	}
	
	@Override
	public String toString() {
		// An empty URL gives "". Otherwise the size and connector are appended, for example
		// "url#ImageRecord 100x50".
		return mURL == null || mURL.equals("") ? ""
				: mURL + "#ImageRecord " + mWidth + getConnector(mMode) + mHeight;
	}

	@Override
	public boolean isEmpty() {
		return mURL == null || mURL.equals("");
	}

  /**
   * Cancel all AsyncTask executors for given URL
   * @param imageURL {@link String}
   * @return true if all tasks canceled
   */
	public static boolean cancelLoading(String imageURL) {
		try {
			// cancel(false) lets a running background step finish but skips onPostExecute. The
			// entry is removed first.
			AsyncTask<Object, File, Drawable> task = (AsyncTask<Object, File, Drawable>) mTasks.getObject(imageURL);
			
			if (task != null){
				mTasks.remove(imageURL);
				return task.cancel(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	public void getDrawable(final TaskListener<BitmapDrawable> taskListener) {
		// TODO there should be check for already loaded image
		
		try {
			getDrawable(new ImageDownloaderListener() {
				
				@Override
				public void onComplete(BitmapDrawable bitmap, boolean fromCache) {
					taskListener.onSuccess(bitmap);
				}

				@Override
				public void onError(int code) {
					taskListener.onError(code);
				}
			}, 0);
		} catch (IOException e) {
			e.printStackTrace();
			taskListener.onError(-1);			
		}
	}

	/**
	 * Callback for a loaded drawable; by default notifies the loading complete listener
	 */
	private abstract class ImageDownloaderListener {
		/**
		 * This is the default behaviour when a subclass calls super. The anonymous listeners above
		 * override it without doing so.
		 */
		public void onComplete(BitmapDrawable bmp, boolean fromCache){
			if (mOnLoadingCompleteListener != null){
				mOnLoadingCompleteListener.onSuccess(bmp);
			}
		}

		/**
		 * Called when no attempt is left or there is no network; by default nothing more happens.
		 */
		public void onError(int code){
		}
	}
}
