/*
 * Static helpers for the ad code: a custom 64-symbol text encoder, hex and gzip encoding, SHA-1
 * and MD5 digests, and hex-string decryption through CryptoUtils. It also has reflection lookups
 * that return null instead of throwing, package and network checks, view teardown for a finished
 * activity, and URL loading with per-ad headers. Apart from the fixed encodeTable, the methods
 * keep no shared state. Many of them swallow exceptions and fall back to an empty, null or false
 * result.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public final class CommonUtils {

	/**
	 * Public, mutable settings; no method in this class reads them.
	 */
	public static int maxCount = 20;
	public static int pageSize = 10;
	public static int threadCount = 10;
	public static int retryCount = 5;

	/**
	 * 64-entry lookup table: each 6-bit group of the input picks one output byte from it.
	 */
	private final static byte[] encodeTable = { 48, 75, 97, 106, 68, 55, 65, 90, 99, 70, 50, 81, 110, 80, 114, 53, 102,
			119, 105, 72, 82, 78, 121, 103, 109, 117, 112, 85, 84, 73, 88, 120, 54, 57, 66, 87, 98, 45, 104, 77, 67, 71,
			74, 111, 95, 86, 56, 69, 115, 107, 122, 49, 89, 100, 118, 76, 51, 52, 108, 101, 116, 113, 83, 79 };

	/**
	 * Base64-style encoding that uses encodeTable instead of the standard alphabet. It pads the
	 * input with '$' before encoding instead of adding '=' to the output. Null or empty input
	 * gives "". Example: "ab" is 2 bytes, so rem is 2 and diff is 1; one '$' is appended, and the
	 * resulting 3 bytes encode to 4 characters. With 3 bytes, diff is 3, the loop condition fails,
	 * and nothing is added.
	 */
	public static String encodeBase64(String str) {
		if (TextUtils.isEmpty(str)) {
			return "";
		}
		byte[] buff = str.getBytes();
		StringBuilder sb = new StringBuilder(str);

		int rem = buff.length % 3;
		int diff = 3 - rem;
		while (diff > 0 && diff < 3) {
			sb.append("$");
			diff--;
		}
		// Bytes come from the platform default charset. Padding was counted in bytes but added as
		// chars, which lines up because '$' is a single byte.
		buff = sb.toString().getBytes();
		byte[] data = new byte[buff.length / 3 * 4];
		int i = 0;
		int j = 0;
		// Each pass turns 3 input bytes into 4 table bytes. The padding makes buff.length a
		// multiple of 3, so i + 2 stays in range.
		while (i < buff.length) {
			data[j] = encodeTable[(buff[i] & 0xfc) >> 2];
			data[j + 1] = encodeTable[((buff[i] & 0x03) << 4) + ((buff[i + 1] & 0xf0) >> 4)];
			data[j + 2] = encodeTable[((buff[i + 1] & 0x0f) << 2) + ((buff[i + 2] & 0xc0) >> 6)];
			data[j + 3] = encodeTable[(buff[i + 2] & 0x3f)];
			i = i + 3;
			j = j + 4;
		}
		return new String(data);
	}

	/**
	 * 判断app是否安装
	 * 
	 * @param packageName
	 * @return
	 */
	public static synchronized boolean isPackageInstalled(Context act, String packageName) {
		// Any exception, including package-not-found, gives false. The method is synchronized on
		// the class, so concurrent checks run one at a time.
		try {
			PackageManager pm = act.getPackageManager();
			if (pm == null) {
				return false;
			}
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 跳转app
	 * 
	 * @param context
	 * @param packageName
	 */
	public static void openApp(final Context context, String packageName) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent != null) {
				// NEW_TASK is needed because the context may not be an Activity. A package with no
				// launch intent, or any failure, is silently ignored.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(intent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param act
	 * @return
	 */
	public static boolean isNetworkAvailable(Context act) {
		// All three gates must pass: the ad config switch, NetworkChecker, then an active system
		// network. A network that is still connecting counts as available.
		if (!AdConfig.isNetworkEnabled(act)) {
			return false;
		}
		if (!NetworkChecker.check(act)) {
			return false;
		}

		final ConnectivityManager cmgr = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cmgr == null) {
			return false;
		}

		final NetworkInfo networkInfo = cmgr.getActiveNetworkInfo();

		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	/**
	 * check if the API level is >= 11
	 * 
	 * @return whether the API level is >= 11
	 */
	public static boolean isHoneycombOrLater() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
	}

	/**
	 * Convert the byte array to an hex string representation.
	 * 
	 * @param data
	 *            input byte array
	 * @return hex string representation
	 */
	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xFF prints a negative byte as two digits, so -1 gives "ff", not
			// "ffffffff". Single digits get a leading zero, so each byte is exactly two
			// characters.
			String hex = Integer.toHexString(0xFF & data[i]);
			if (hex.length() == 1) {
				// could use a for loop, but we're only dealing with a single
				// byte
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}

	public static void requireValidSid(int sid) {
		// Zero and negative ids throw IllegalArgumentException.
		if (sid <= 0) {
			throw new IllegalArgumentException("your sid(" + sid + ") is invalid, Please check it ");
		}
	}

	public static byte[] gzipCompress(String content) throws IOException {
		// Null or empty content returns an empty array, not a gzip stream of empty data.
		if (content == null || content.length() == 0) {
			return new byte[0];
		} else {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(out);
			gout.write(content.getBytes("UTF-8"));
			// Closing writes the gzip trailer; reading out before close would give incomplete
			// data.
			gout.close();
			return out.toByteArray();
		}
	}

	public static String stackTraceToString(Throwable e) {
		StackTraceElement[] r = e.getStackTrace();
		StringBuilder buffer = new StringBuilder("");
		buffer.append(e.getMessage());
		buffer.append('\n');
		// Each frame line is followed on the next line by its class name and line number, with no
		// separator between them.
		for (StackTraceElement traceElement : r) {
			buffer.append(traceElement.toString());
			buffer.append('\n');
			buffer.append(traceElement.getClassName());
			buffer.append(traceElement.getLineNumber());
		}
		return buffer.toString();
	}

	private static boolean isClassPresent(String className) {
		if (TextUtils.isEmpty(className)) {
			return false;
		}
		return loadClassQuietly(className) != null;
	}

	private static Class<?> loadClassQuietly(String className) {
		if (TextUtils.isEmpty(className)) {
			return null;
		}
		// A missing class and any other Throwable, such as a linkage error, are printed and turned
		// into null, so callers only see present or absent.
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String decryptPostbackData(String encrypted) throws UnsupportedEncodingException {
		// The key and seed strings are fixed per kind of data; decryptHex does the actual work.
		String key = "mobulaRD";
		String pref = "postback";
		return decryptHex(encrypted, key, pref);
	}

	public static String decryptOnlineStatus(String encrypted) throws UnsupportedEncodingException {
		String key = "onlineSt";
		String pref = "stOnline";
		return decryptHex(encrypted, key, pref);
	}

	/**
	 * Parses two hex digits per byte, so "0aff" becomes {10, -1}. A trailing odd digit is dropped,
	 * and a non-hex pair throws NumberFormatException. The seed is the long CryptoUtils.toLong
	 * reads from pref's UTF-8 bytes at offset 0. The decrypted bytes are decoded with the default
	 * charset and trimmed.
	 */
	private static String decryptHex(String encrypted, String key, String pref) throws UnsupportedEncodingException {
		if (TextUtils.isEmpty(encrypted)) {
			return "";
		}
		int len = encrypted.length();
		byte[] encryptedBytes = new byte[len / 2];
		for (int i = 0; i < encryptedBytes.length; i++) {
			String hex = encrypted.substring(2 * i, 2 * i + 2);
			encryptedBytes[i] = (byte) Integer.parseInt(hex, 16);
		}
		long seed = CryptoUtils.toLong(pref.getBytes("UTF-8"), 0);
		byte[] data = CryptoUtils.decrypt(encryptedBytes, key.getBytes("UTF-8"), seed);
		return new String(data).trim();
	}

	public static List<String> getBrowserPackageList(Context context) {
		List<String> packageList = new ArrayList<String>();
		boolean valid = false;
		String pak = AdConfig.getBrowserPackages(context);
		// Only a JSON array that parses and is non-empty replaces the built-in list. Missing,
		// empty or malformed config all fall back to the defaults below.
		if (!TextUtils.isEmpty(pak)) {
			try {
				JSONArray array = new JSONArray(pak);
				if (array.length() > 0) {
					for (int i = 0; i < array.length(); i++)
						packageList.add(array.optString(i));
					valid = true;
				}
			} catch (JSONException e) {
			}
		}

		if (!valid) {
			// 配置下发失败的情况下，采用默认的浏览器结果
			packageList.add("com.UCMobile");
			packageList.add("com.UCMobile.intl");
			packageList.add("com.uc.browser.en");

			packageList.add("com.android.chrome");
			packageList.add("com.opera.browser");
			packageList.add("com.opera.mini.native");

			packageList.add("com.baidu.browser.inter");
			packageList.add("com.baidu.browser.inter.mini");

			packageList.add("org.mozilla.firefox");
			packageList.add("org.mozilla.firefox_beta");
			packageList.add("cn.mozilla.firefox");

			packageList.add("com.tencent.mtt.intl");
			packageList.add("com.tencent.mtt");

			packageList.add("com.qihoo.browser");
			packageList.add("com.ksmobile.cb");
			packageList.add("sogou.mobile.explorer");
			packageList.add("mobi.mgeek.TunnyBrowser");
		}
		return packageList;
	}

	/**
	 * getMethod finds only public methods, inherited ones included. A missing method gives null
	 * instead of an exception.
	 */
	public static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
		Method method;
		try {
			method = clazz.getMethod(name, paramTypes);
		} catch (NoSuchMethodException e) {
			method = null;
		}
		return method;
	}

	/**
	 * An unknown class name also gives null.
	 */
	public static Method findMethodByClassName(String className, String name, Class<?>[] paramTypes) {
		Method method;
		try {
			method = findMethod(Class.forName(className), name, paramTypes);
		} catch (ClassNotFoundException e) {
			method = null;
		}
		return method;
	}

	/**
	 * Any failure, including an exception thrown by the target method, is swallowed and shows as
	 * null. Callers cannot tell this apart from a method that returns null or is void.
	 */
	public static Object invokeQuietly(Object receiver, Method method, Object[] args) {
		Object result = null;
		try {
			result = method.invoke(receiver, args);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Retrieves the ANDROID ID for the given context.
	 * 
	 * @param context
	 * @return the ANDROID ID
	 */
	public static String getAndroidId(Context context) {
		// Returns "" only if the lookup throws; the setting itself can still come back null.
		String retVal = "";
		try {
			retVal = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			AdLog.error("HttpParamsHelper", "Failed to get the getAndroidId info.", e);
		}
		return retVal;
	}

	public static void commitEditor(SharedPreferences.Editor editor) {
		// apply does not exist on API 8 and lower, so commit is used there. apply writes to disk
		// asynchronously.
		if (Build.VERSION.SDK_INT <= 8) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static boolean hasFacebookNativeAd() {
		// Class.forName both loads and initializes the named class when it is present.
		return isClassPresent("com.facebook.ads.NativeAd");
	}

	public static boolean hasAdMobNativeAd() {
		return isClassPresent("com.google.android.gms.ads.formats.NativeContentAd");
	}

	/**
	 * Get SHA-1 digest result
	 * 
	 * @param str
	 * @return
	 */
	public static String sha1Hex(String str) {
		// Uses the platform default charset, whereas md5Hex uses UTF-8. Output is 40 lowercase hex
		// characters, or null if SHA-1 is unavailable.
		byte[] sourceByte = str.getBytes();
		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.update(sourceByte);
			byte[] result = messageDigest.digest();

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < result.length; i++) {
				byte b = result[i];
				String hex = Integer.toHexString(b & 0xFF);
				if (hex.length() == 1) {
					sb.append('0');
				}
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/**
	 * Returns 32 lowercase hex characters, or "" if MD5 or UTF-8 is unavailable. A null argument
	 * throws NullPointerException.
	 */
	public static String md5Hex(String s) {
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(s.getBytes("UTF-8"));
			byte[] messageDigest = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1) {
					hexString.append("0");
					hexString.append(h);
				} else {
					hexString.append(h);
				}
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			return "";
		} catch (UnsupportedEncodingException e) {
			return "";
		}

	}

	/** convert DP into Pixels */
	public static int dpToPx(Context context, float dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3dp gives 4.5
		// + 0.5 = 5.0, so 5 pixels.
		int pixels = (int) (dp * displayMetrics.density + 0.5f);
		return pixels;
	}

	/**
	 * Tears down the content view tree so its views drop listeners, drawables and adapters. Below
	 * API 16 the decor background is also cleared with the older setter. All errors are ignored.
	 */
	public static void cleanActivity(Activity a) {
		if (a == null) {
			return;
		}
		try {
			releaseView(a.findViewById(android.R.id.content));
			View v = a.getWindow().getDecorView();
			if (v != null && Build.VERSION.SDK_INT < 16) {
				v.setBackgroundDrawable(null);
			}
		} catch (Throwable e) {
		}
	}

	private static void releaseView(View v) {
		if (v == null) {
			return;
		}
		try {
			// Clears View's private mParent field by reflection to detach the view. If the field
			// is missing or cannot be set, the teardown below still runs.
			Field p = View.class.getDeclaredField("mParent");
			p.setAccessible(true);
			p.set(v, null);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchFieldException e) {
		} catch (NullPointerException e) {
		}
		try {
			v.setVisibility(View.GONE);
			v.destroyDrawingCache();
			if (v.getBackground() != null) {
				v.setBackgroundDrawable(null);
			}
			v.setAnimation(null);
			v.setOnFocusChangeListener(null);
			v.setOnKeyListener(null);
			v.setOnLongClickListener(null);
			v.setOnTouchListener(null);
			// AdapterView throws if setOnClickListener is called on it, so that call is skipped
			// for it.
			if (!(v instanceof AdapterView)) {
				v.setOnClickListener(null);
			}
			if (v instanceof AdapterView) {
				final AdapterView<?> a = ((AdapterView<?>) v);
				a.setAdapter(null);
				a.setAnimation(null);
				a.setOnItemClickListener(null);
				a.setOnItemSelectedListener(null);
				a.setOnItemLongClickListener(null);
			} else if (v instanceof ViewGroup) {
				final ViewGroup vg = (ViewGroup) v;
				// The child count is read before recursing; each child is released before
				// removeAllViews detaches them all.
				final int size = vg.getChildCount();
				for (int i = 0; i < size; i++) {
					final View child = vg.getChildAt(i);
					if (child != null) {
						releaseView(child);
					}
				}
				vg.removeAllViews();
			}
		} catch (Exception e) {
		}
	}

	public static boolean isUrlIdMatch(String msgBoxUrl, String aid) {

		// An empty aid matches any URL. Otherwise the URL's "id" query parameter must equal aid
		// exactly. A query of id=7 matches aid "7", while a missing parameter or an unparsable URL
		// gives false.
		if (TextUtils.isEmpty(aid)) {
			return true;
		}
		if (TextUtils.isEmpty(msgBoxUrl)) {
			return false;
		}
		String idVal = null;
		try {
			Uri uri = Uri.parse(msgBoxUrl);
			idVal = uri.getQueryParameter("id");
		} catch (Exception e) {

		}
		return TextUtils.equals(idVal, aid);
	}

	public static boolean targetsOreo(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		if (info == null) {
			return false;
		} else {
			// True only when the device runs API 26 or later and the app also targets 26 or later.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && info.targetSdkVersion >= Build.VERSION_CODES.O;
		}
	}

	public static void loadUrlWithHeaders(WebView webView, String url, AdInfo info) {
		if (!TextUtils.isEmpty(info.userAgent)) {
			// The user agent is written into the view's settings, so it also applies to later
			// loads in this WebView.
			webView.getSettings().setUserAgentString(info.userAgent);
		}
		Map<String, String> map = new HashMap<>();
		// X-Requested-With is always sent with an empty value; Accept-Language is sent only when
		// info supplies one.
		map.put("X-Requested-With", "");
		if (!TextUtils.isEmpty(info.acceptLanguage)) {
			map.put("Accept-Language", info.acceptLanguage);
		}
		webView.loadUrl(url, map);
	}
}
