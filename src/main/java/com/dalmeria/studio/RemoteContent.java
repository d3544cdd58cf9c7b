/*
 * Static helpers that fetch remote content over HTTP as raw streams, bytes, files, images, text,
 * XML trees or JSON objects. The XML and JSON readers that take a salt or a Record send a POST
 * body. prependPost builds it from device, version, user and locale fields, and appendPost adds an
 * MD5 token over the field values, the salt and a stored IP. A response may carry a meta block
 * whose ip replaces the stored myIp preference. When that IP changed and meta reports an error,
 * the reader calls itself again, at most MAX_TRIES times, counted in the static tryCounter. The
 * ImageView loader caches drawables and applies them through a Handler on the calling thread.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.XMLNode;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class RemoteContent {

	/**
	 * Shared by readXML and readJSON across all calls; it bounds their recursive retries and is
	 * reset to 0 when a read completes or fails.
	 */
	private static int tryCounter = 0;
	public static final int MAX_TRIES = 3;

	public static InputStream fetch(String urlString) throws IOException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Only spaces and carets are percent-encoded; the caller must close the returned stream.
		HttpGet httpGet = new HttpGet(urlString.replace(" ", "%20").replace("^", "%5E"));
		HttpResponse response = httpClient.execute(httpGet);
		return response.getEntity().getContent();
	}

	public static byte[] readBinary(String url) throws IOException {
		url = Global.validURL(url);

		Global.debug("Reading binary data from: " + url, Global.INFO);

		ByteArrayBuffer baf = new ByteArrayBuffer(1024);
		URL urlObject = new URL(url);
		// Copies one byte at a time from an 8 KB buffered stream into a growable buffer that
		// starts at 1024 bytes.
		BufferedInputStream bis = new BufferedInputStream(urlObject.openConnection().getInputStream(), 8192);
		int current = 0;

		while((current = bis.read()) != -1) {
			baf.append((byte)current);
		}

		bis.close();
		return baf.toByteArray();
	}

	public static String downloadToFilesystem(Context context, String url, String path) throws IOException, UnsupportedEncodingException {
		url = Global.validURL(url);

		String sdDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
		// The joined path is URL-decoded, so an encoded name such as a%2Fb.pdf becomes the nested
		// path a/b.pdf under Downloads.
		File file = new File(URLDecoder.decode(sdDirectoryPath + File.separator + path, "UTF-8"));
		String basePath = new File(sdDirectoryPath).getCanonicalPath();
		// The canonical form resolves .. and links, so a decoded path such as ../x that leaves the
		// Downloads directory is rejected before anything is created or written.
		if(!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Download path outside of downloads directory: " + path);
		}
		// Creates any missing parent folders; FileOutputStream overwrites an existing file at the
		// path.
		new File(file.getParent()).mkdirs();
		OutputStream out = new FileOutputStream(file);

		Global.debug("Reading binary data from: " + url + " to " + file.getAbsolutePath(), Global.VERBOSE);

		URL urlObject = new URL(url);
		InputStream in = urlObject.openConnection().getInputStream();

		byte[] buffer = new byte[1024];
		int current = 0;

		while((current = in.read(buffer)) != -1) {
			out.write(buffer, 0, current);
		}

		in.close();
		out.close();
		return file.getAbsolutePath();
	}

	public static void readImage(Context context, final ImageView image, String url) {
		readImage(context, image, url, null);
	}

	public static void readImage(Context context, final ImageView image, String url, Integer defaultImageResourceId) {
		String cleanURL = Global.validURL(url);
		// A cached drawable is shown directly, with no network call.
		Object cookie = Cache.get("RemoteContent_drawable:" + url);

		if(cookie != null) image.setImageDrawable((Drawable)cookie);
		else {
			// The placeholder is the given resource or, if none is given, the app's ic_launcher
			// drawable.
			image.setImageResource((defaultImageResourceId != null) ? (defaultImageResourceId) : (context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName())));
			// The content description records the requested url; handleMessage applies a download
			// only if the description still equals the cleaned URL, so a view reused for another
			// URL ignores a late result.
			image.setContentDescription(url);

			if(!cleanURL.equals("")) {
				// Create handler to receive thread message
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(cleanURL.equals(image.getContentDescription())) {
							Drawable drawable = (Drawable)msg.obj;
							image.setImageDrawable(drawable);
							Cache.put("RemoteContent_drawable:" + cleanURL, drawable);
						}
					}
				};

				// Create thread to load image in background
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							InputStream in = fetch(cleanURL);

							if(in != null) {
								// Decoding happens on the worker thread; the drawable travels as
								// msg.obj and is set on the thread that created the Handler, so
								// this overload needs a Looper thread.
								Message msg = handler.obtainMessage(1, Drawable.createFromStream(in, "src"));
								handler.sendMessage(msg);
							}
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
				};

				// Run background thread
				thread.start();
			}
		}
	}

	public static Bitmap readImage(String url) throws IOException {
		url = Global.validURL(url);

		Global.debug("Reading image as bitmap from: " + url, Global.VERBOSE);

		URL feedUrl = new URL(url);
		// decodeStream returns null when the data cannot be decoded, and that null is passed
		// through.
		return BitmapFactory.decodeStream(new FlushedInputStream(feedUrl.openStream()));
	}

	public static String readText(String url) throws MalformedURLException, IOException {
		url = Global.validURL(url);

		Global.debug("Reading text from: " + url, Global.INFO);

		URL feedUrl = new URL(url);
		BufferedReader bufferReader = new BufferedReader(new InputStreamReader(feedUrl.openStream()), 8192);
		String returnText = "";
		String line = "";
		while((line = bufferReader.readLine()) != null) returnText += line + "\n";
		// Every line, the last included, ends with \n: empty input gives "", and a single line abc
		// gives "abc\n".
		return returnText;
	}

	public static XMLNode readXML(String url) throws IOException, DataFormatException {
		return readXML(url, null, null, null);
	}

	public static XMLNode readXML(String url, String salt, Record postRecord, Context context) throws IOException, DataFormatException {
		url = Global.validURL(url);
		XMLNode returnNode = null;

		if(url != null) {
			Global.debug("Reading XML from: " + url, Global.INFO);

			try {
				if(context == null) context = Global.getContext();
				URL urlObject = new URL(url);
				HttpURLConnection connect = (HttpURLConnection)urlObject.openConnection();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String ip = preferences.getString("myIp", "127.0.0.1");

				// With neither a salt nor a post record the request is a plain GET; otherwise
				// setPostData enables output, which makes it a POST, and writes the body before
				// the response is read.
				if(salt != null || postRecord != null) {
					Record post = prependPost(postRecord, context);
					post = appendPost(post, salt, ip);
					setPostData(connect, post);

					Global.debug("POST: " + post.toString(), Global.DEBUG);
					Global.debug("Using IP: " + ip, Global.VERBOSE);
					Global.debug("Using SALT: " + ((salt != null) ? ("***") : (null)), Global.VERBOSE);
				}

				InputSource source = new InputSource(connect.getInputStream());
				InputStream byteIn = source.getByteStream();
				XMLNode.PullHandler pullHandler = (new XMLNode()).new PullHandler();

				// At verbose debug level the whole body is read into a string for logging and then
				// parsed from its bytes, because the stream can be read only once.
				if(Global.isDebugValue(Global.VERBOSE)) {
					BufferedReader in = new BufferedReader(new InputStreamReader(byteIn), 8192);
					String line = "";
					String xml = "";

					while((line = in.readLine()) != null) xml += line + "\n";
					Global.debug(xml, Global.VERBOSE);

					ByteArrayInputStream byteStream = new ByteArrayInputStream(xml.getBytes());
					returnNode = pullHandler.parse(byteStream);
				} else returnNode = pullHandler.parse(byteIn);
				byteIn.close();

				// The meta block is looked up at root/meta; if it is absent, the retry state is
				// reset.
				XMLNode result = returnNode.getChild("root/meta");

				if(result != null) {
					boolean isSaved = false;
					String ipValue = result.read("ip");

					if(ipValue != null && !ipValue.equals(ip)) {
						isSaved = true;
						preferences.edit().putString("myIp", ipValue).commit();
						Global.debug("IP changed to " + ipValue, Global.INFO);
					}

					String error = result.read("error");
					// Retries only when the error is non-empty, the IP just changed and fewer than
					// MAX_TRIES retries have run. With the counter at 3, the test 3 < 3 fails and
					// the counter resets. The counter is incremented only when error is non-null.
					if(error != null && tryCounter ++ < MAX_TRIES && !error.equals("") && isSaved) {
						Global.debug("Trying again with new IP", Global.VERBOSE);
						// The retry signs the body again, so appendPost uses the newly stored IP.
						returnNode = readXML(url, salt, postRecord, context);
					} else tryCounter = 0;
				} else tryCounter = 0;
			} catch(IOException e) {
				e.printStackTrace();
				tryCounter = 0;
				// The counter is reset before rethrowing, so a failed read does not shorten later
				// retries.
				throw e;
			} catch(DataFormatException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			}
		} else tryCounter = 0;

		return returnNode;
	}

	public static XMLNode readXML(String url, String post) throws IOException, DataFormatException {
		return readXML(url, post, null);
	}

	public static XMLNode readXML(String url, String post, String append) throws IOException, DataFormatException {
		url = Global.validURL(url);

		if(url != null) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Pairs that do not have exactly one '=' are dropped: a=1&b&c=2=3 keeps only a=1.
			String[] split = post.split("&"), keyValue;

			for(String item : split) {
				keyValue = item.split("=");
				if(keyValue.length == 2) params.add(new BasicNameValuePair(keyValue[0], keyValue[1]));
			}

			HttpEntity entity = null;
			// A non-null append sends the POST with no body at all.
			if(append == null) entity = new UrlEncodedFormEntity(params, "UTF-8");

			Global.debug("Reading XML from: " + url, Global.INFO);
			Global.debug("POST: " + post, Global.DEBUG);

			DefaultHttpClient client = new DefaultHttpClient();
			HttpPost postMethod = new HttpPost(url);
			postMethod.setEntity(entity);
			InputStream byteIn = client.execute(postMethod).getEntity().getContent();
			XMLNode.PullHandler pullHandler = (new XMLNode()).new PullHandler();

			if(Global.isDebugValue(Global.VERBOSE)) {
				BufferedReader in = new BufferedReader(new InputStreamReader(byteIn), 8192);
				String line = "";
				String xml = "";

				while((line = in.readLine()) != null) xml += line + "\n";
				Global.debug(xml, Global.VERBOSE);

				ByteArrayInputStream byteStream = new ByteArrayInputStream(xml.getBytes());
				return pullHandler.parse(byteStream);
			}

			return pullHandler.parse(byteIn);
		}

		return null;
	}

	public static JSONObject readJSON(String url, String salt, Record postRecord, Context context) throws IOException, JSONException {
		url = Global.validURL(url);
		JSONObject jsonObject = null;

		if(url != null) {
			Global.debug("Reading JSON from: " + url, Global.INFO);

			try {
				if(context == null) context = Global.getContext();
				URL urlObject = new URL(url);
				URLConnection connect = urlObject.openConnection();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String ip = preferences.getString("myIp", "127.0.0.1");

				if(salt != null || postRecord != null) {
					Record post = prependPost(postRecord, context);
					post = appendPost(post, salt, ip);
					setPostData(connect, post);

					Global.debug("POST: " + post.toString(), Global.DEBUG);
					Global.debug("Using IP: " + ip, Global.VERBOSE);
					Global.debug("Using SALT: " + ((salt != null) ? ("***") : (null)), Global.VERBOSE);
				}

				InputSource source = new InputSource(connect.getInputStream());
				InputStream stream = source.getByteStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 8192);
				String line = "", json = "";

				while((line = reader.readLine()) != null) {
					// A byte-order mark at the start of a line is stripped before parsing; lines
					// are joined with no separator.
					if(line.startsWith("\uFEFF")) line = line.substring(1);
					json += line;
				}
				reader.close();

				Global.debug(json, Global.VERBOSE);
				JSONObject root = null;

				// A body that is not a JSON object is tried as an array and wrapped as {"array":
				// [...]}. If it is neither, the JSONException from JSONArray skips the sibling
				// catch and goes to the outer handler, which rethrows it.
				try {
					root = new JSONObject(json);
				} catch(JSONException e) {
					JSONArray array = new JSONArray(json);
					root = new JSONObject();
					root.accumulate("array", array);
				} catch(Exception e) {
					e.printStackTrace();
				}

				jsonObject = root;
				// Unlike the XML reader, this meta must hold both ip and error strings, since
				// getString throws JSONException when a key is missing.
				if(jsonObject.has("meta")) {
					JSONObject result = jsonObject.getJSONObject("meta");

					if(result != null) {
						boolean isSaved = false;
						String ipValue = result.getString("ip");

						if(ipValue != null && !ipValue.equals(ip)) {
							isSaved = true;
							preferences.edit().putString("myIp", ipValue).commit();
							Global.debug("IP changed to " + ipValue, Global.INFO);
						}

						String error = result.getString("error");
						// Same retry rule as readXML: a non-empty error, a changed IP and fewer
						// than MAX_TRIES retries. A non-empty error that is not retried is only
						// logged.
						if(tryCounter ++ < MAX_TRIES && !error.equals("") && isSaved) {
							Global.debug("Trying again with new IP", Global.VERBOSE);
							jsonObject = readJSON(url, salt, postRecord, context);
						} else if(!error.equals("")) Global.debug("Received error " + error, Global.WARNING);
					}
				} else Global.debug("No meta tag in the response", Global.VERBOSE);

				// Reset after every completed read, including after a retry returns.
				tryCounter = 0;
			} catch(IOException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			} catch(JSONException e) {
				e.printStackTrace();
				tryCounter = 0;
				throw e;
			}
		} else tryCounter = 0;

		return jsonObject;
	}

	// Helper methods
	protected static Record appendPost(Record postRecord, String salt, String mip) {
		// Without a salt the record is returned unchanged, with no token.
		if(salt != null) {
			// Implode fields
			StringBuilder fields = new StringBuilder("");

			for(Map.Entry<String, Object> item : postRecord.entrySet()) {
				Object value = item.getValue();
				String appendText = (value != null) ? (item.getValue().toString()) : (null);
				fields.append(appendText);
			}

			// Append Salt
			fields.append(salt);

			// Append IP
			fields.append(mip);

			// Generate and put token
			postRecord.put("token", Global.md5(fields.toString()));
		}

		// Returns the same record it was given, changed in place; the token is added after
		// hashing, so it is not part of its own input.
		return postRecord;
	}

	protected static Record prependPost(Record postRecord, Context context) {
		Record prependRecord = new Record();
		String deviceKey = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The version code stays 1 if the package info cannot be found.
		int versionCode = 1;
		PackageInfo packageInfo = null;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		prependRecord.put("user", Preferences.getUserId());
		prependRecord.put("version", versionCode);
		prependRecord.put("timestamp", System.currentTimeMillis());
		prependRecord.put("device_key", deviceKey);
		prependRecord.put("lang_is", Preferences.getLanguage());
		prependRecord.put("site_i", Preferences.getTerritory());
		// The caller's fields are merged after the default fields, so they come after them in the
		// body and the token input.
		prependRecord.merge(postRecord);
		return prependRecord;
	}

	private static void setPostData(URLConnection conn, Record postRecord) throws IOException {
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		// The body is the record's query-string form written as UTF-8; closing the writer
		// completes the request body before any response is read.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"), 8096);
		bw.write(postRecord.toQuery());
		bw.close();
		os.close();
	}
}
