package com.ralvevia.gearpack;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.ralvevia.gearpack.facebook.gpFacebookManager;
import com.ralvevia.gearpack.gpgs.gpPlayGameServices;
import com.ralvevia.gearpack.iab.gpIABManager;
import com.ralvevia.gearpack.utils.gpBitmapCache;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Engine start-up sequence: handling unzip and file-write events, preparing splash,
 * loading and default UI screens, user identity and data, and the configuration setup
 * that runs before the app starts.
 */
public class gearpackEngine {

	private String _appName = null;
	private String _appConfig = null;
	private String _appVersion = null;
	private String _appCurrentID = null;
	private String _appCurrentVersion = null;
	private String _appFingerPrint = null;
	private boolean _resetUserdata = true;
	private ImageView _loadingView = null;
	private Map<String, Boolean> _iapConsumable = null;
	private gpStartGearState _gpStartGearState;

	private static class gpStartGearState {
		private State state;

		public enum State {
			onCompletedGetConfig,
			onCompletedPrepareDefaultScreen,
			onCompletedPrepareLoadingScreen,
			onCompletedPrepareDefaultUI,
			onCompletedDownloadPackage,
			onCompletedCheckUser,
			onCompletedPrepareUserData,
		}

	    public void setState(State state) {
	        this.state = state;
	    }

	    public State getState() {
	        return this.state;
	    }
	}

	private boolean _internetAvailable;
	private boolean _internetWithLloadingAvailable;
	private boolean _download;
	private String _docPath = null;

	/**
	 * One unzip task is reused and only its file name changes, so a second unzip started before
	 * the first ends shares that instance.
	 */
	private gpUnzipTask getUnzipTask(String fileName) {
		Log.d("gearpackEngine", "### getUnzipTask");
		Log.d("gearpackEngine", "### fileName: "+fileName);

		if (_gpUnzipTask == null) {
			_gpUnzipTask = new gpUnzipTask(getApplicationContext());
		}
		_gpUnzipTask.setFileName(fileName);
		return _gpUnzipTask;
	}

	@Subscribe
	public void onWriteToFileTaskEvent(gpWriteToFileTaskEvent event) {
		Log.d("gearpackEngine", "### onWriteToFileTaskEvent");

		if (event != null) {
			if (event.getState() == AsyncTaskEvent.State.onPreExecute) {

			} else if (event.getState() == AsyncTaskEvent.State.onProgressUpdate) {

			} else if (event.getState() == AsyncTaskEvent.State.onPostExecute) {
				if (event.getSuccess()) {
					Log.d("gearpackEngine", "### WriteToFileTask OK!");

					// Only .zip writes go on to unzip; other downloaded files end here.
					if (event.getFileName().contains(".zip")) {
						getUnzipTask(event.getFileName()).execute();
					}
				} else {

				}
			} else if (event.getState() == AsyncTaskEvent.State.onCancelled) {

			}
		}
	}

	@Subscribe
	public void onUnzipEvent(gpUnzipTaskEvent event) {
		Log.d("gearpackEngine", "### onUnzipEvent");

		if (event != null) {
			if (event.getState() == AsyncTaskEvent.State.onPreExecute) {

			} else if (event.getState() == AsyncTaskEvent.State.onProgressUpdate) {

			} else if (event.getState() == AsyncTaskEvent.State.onPostExecute) {
				if (event.getList() != null) {
					Log.d("gearpackEngine", "### Unzip OK!");

					// The archive name decides which start state comes next; d.zip finishes the
					// default UI and p.zip the package download.
					if (event.getFileName().equals("d.zip")) {
						_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultUI);
						EventBus.getDefault().post(_gpStartGearState);
					}
					if (event.getFileName().equals("p.zip")) {
						// The config and app id are saved before the state is posted, so the next
						// steps can read them from preferences.
						unzippedPZIP();
						_gpStartGearState.setState(gpStartGearState.State.onCompletedDownloadPackage);
						EventBus.getDefault().post(_gpStartGearState);
					}
				} else {

				}
			} else if (event.getState() == AsyncTaskEvent.State.onCancelled) {

			}
		}
	}

	private void unzippedDZIP() {
		Log.d("gearpackEngine", "### unzippedDZIP");
	}

	private void unzippedPZIP() {
		Log.d("gearpackEngine", "### unzippedPZIP");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sp.edit().putString("gpAppConfig", _appConfig).apply();
		sp.edit().putString("gpAppID", _appCurrentID).apply();
		sp.edit().putString("gpAppVersion", _appCurrentVersion).apply();
		sp.edit().putString("gpAppFingerprint", _appFingerPrint).apply();
	}

	public void setCurrentVersion(String s) {
		_appVersion = s;
	}

	private gpUnzipTask _gpUnzipTask = null;

	private void prepareLocalDefaultScreen() {
		Log.d("gearpackEngine", "### prepareLocalDefaultScreen");

		String filename = "ds.png";
		String filePath = String.format(Locale.US, "%s/%s", _docPath, filename);

		// The memory cache is tried first and the file under _docPath second; when neither has the
		// image the splash is left as it is, but the state still moves on.
		Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(filename);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}

		final Bitmap finalBitmap = bitmap;
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalBitmap != null) {
					getSplashView().setImageBitmap(finalBitmap);
				}
			}
		});

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareDefaultScreen);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private void prepareDefaultScreen() {
		Log.d("gearpackEngine", "### prepareDefaultScreen");

		// With _download set, the screen comes from the REST call and this state is not posted
		// here.
		if (_download) {
			String splashfile = gpJNIInterface.ConfigGetSplashFilename();
			gpJNIInterface.RestAPIGetSplashFile(splashfile);
		} else {
			this.prepareLocalDefaultScreen();
		}
	}

	private void prepareLocalLoadingScreen() {
		Log.d("gearpackEngine", "### prepareLocalLoadingScreen");

		String filename = "ls.png";
		String filePath = String.format(Locale.US, "%s/%s", _docPath, filename);

		Bitmap bitmap = gpBitmapCache.getInstance().getBitmapFromMemCache(filename);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
		}

		final Bitmap finalBitmap = bitmap;
		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (finalBitmap != null) {
					// The loading view is built once, full screen and center-cropped; later calls
					// only swap its bitmap.
					if (_loadingView == null) {
						_loadingView = new ImageView(getApplicationContext());
						_loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						_loadingView.setImageBitmap(finalBitmap);
						_loadingView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					} else {
						_loadingView.setImageBitmap(finalBitmap);
					}
				}
			}
		});

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareLoadingScreen);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private void prepareLoadingScreen() {
		Log.d("gearpackEngine", "### prepareLoadingScreen");

		if (_download) {
			String loadingfile = gpJNIInterface.ConfigGetLoadingFilename();
			gpJNIInterface.RestAPIGetLoadingFile(loadingfile);
		} else {
			this.prepareLocalLoadingScreen();
		}
	}

	private void prepareLocalDefaultUI() {
		Log.d("gearpackEngine", "### prepareLocalDefaultUI");
		this.getUnzipTask("d.zip").execute();
	}

	private void prepareDefaultUI() {
		Log.d("gearpackEngine", "### prepareDefaultUI");

		if (_download) {
			String platform = "gp";
			gpJNIInterface.RestAPIGetDefaultFiles(platform);
		} else {
			this.prepareLocalDefaultUI();
		}
	}

	private void prepareLocalPackage() {
		Log.d("gearpackEngine", "### prepareLocalPackage");
		this.getUnzipTask("p.zip").execute();
	}

	private void downloadPackage() {
		Log.d("gearpackEngine", "### downloadPackage");

		String platform = "all";
		gpJNIInterface.RestAPIGetPackage(platform);
	}

	private void checkUser() {
		Log.d("gearpackEngine", "### checkUser");
		if (_internetWithLloadingAvailable) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String user_id = sp.getString("gpUserID", null);

			// An empty stored id counts as absent, so a new user is created.
			if(TextUtils.isEmpty(user_id))
			{
				createUser();
			}
			else
			{
				gpJNIInterface.RestAPIGetUser(user_id);
			}
		} else {
			this.checkLocalUser();
		}
	}

	private void createUser() {
		Log.d("gearpackEngine", "### createUser");
		if (_internetWithLloadingAvailable) {
			String os = getOSVersion();
			String dev = getDeviceName();
			gpJNIInterface.RestAPICreateUser(os, dev);
		} else {
			this.checkLocalUser();
		}
	}

	private void checkLocalUser() {
		Log.d("gearpackEngine", "### checkLocalUser");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user_id = sp.getString("gpUserID", null);
		String public_id = sp.getString("gpUserPublicID", null);

		Random random = new Random();
		if(TextUtils.isEmpty(user_id))
		{
			// nextInt(9000) gives 0..8999, so the id is 1000..9999 and the name always has four
			// digits, e.g. USER1000 to USER9999.
			int id = random.nextInt(9000) + 1000;
			user_id = String.format(Locale.US, "USER%d", id);
		}
		if(TextUtils.isEmpty(public_id))
		{
			// Draws a 15-digit id in [100000000000000, 900000000000000); nextDouble is below 1, so
			// the top bound is never reached and the result always has exactly 15 digits.
			long large_number = 100000000000000L + (long) (random.nextDouble() * (900000000000000L  - 100000000000000L));
			public_id = String.format(Locale.US, "%d", large_number);

		}

		Log.d("gearpackEngine", "USER_ID: "+user_id);
		Log.d("gearpackEngine", "PUBLIC_ID GUEST: "+public_id);

		sp.edit().putString("gpUserID", user_id).apply();
		// Writes the public id under "gpPublicID", while it was read above from "gpUserPublicID";
		// with the keys as they stand, a stored public id is not found on the next call and a new
		// one is drawn.
		sp.edit().putString("gpPublicID", public_id).apply();

		_gpStartGearState.setState(gpStartGearState.State.onCompletedCheckUser);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private void prepareUserData() {
		Log.d("gearpackEngine", "### prepareUserData");

		if (_internetWithLloadingAvailable) {
			String userId = null;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			userId = sp.getString("gpUserID", userId);

			// With no stored user id, no request is sent and no state is posted from here.
			if (userId != null) {
				gpJNIInterface.RestAPIGetUserData(userId);
			}
		} else {
			this.prepareLocalUserData();
		}
	}

	private void prepareLocalUserData() {
		Log.d("gearpackEngine", "### prepareLocalUserData");

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String user_id = sp.getString("gpUserID", null);

		// A stored user id means saved user data is kept; setupVar then fills only the defaults
		// still missing.
		if(!TextUtils.isEmpty(user_id))
		{
			_resetUserdata = false;

			String dataStr = sp.getString("gpUserData", null);
			if (!TextUtils.isEmpty(dataStr))
			{
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(dataStr);

					JSONArray array = jsonObject.names();
					if( array != null)
					{
						for( int k = 0; k < array.length(); k++)
						{
							String key = array.getString(k);
							String value = jsonObject.getString(key);
							// Every stored key becomes a "userdata." variable; values are read as
							// strings whatever their JSON type.
							setVariable(String.format("userdata.%s", key), value);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			_resetUserdata = true;
		}

		_gpStartGearState.setState(gpStartGearState.State.onCompletedPrepareUserData);
		EventBus.getDefault().post(_gpStartGearState);
	}

	private boolean _isLoadingFinished = false;
	private int _handlerPostCount;

	/**
	 * Runs once all start states have finished. The state object is cleared first, so any later
	 * step that posts it would fail with a null reference.
	 */
	private void prepareApp() {
		Log.d("gearpackEngine", "### prepareApp");
		_isLoadingFinished = true;
		_gpStartGearState = null;

		// Order matters: setup sets ids and paths natively, setupLocale must precede setupVar,
		// which reads the chosen language, and setupVar relies on _resetUserdata from the
		// user-data step.
		setup();
		setupLeaderboard();
		setupLocale();
		setupVar();
		setupModules();
		setupAdBanner();
		setupFacebook();
		setupFonts();
		setupUserInfos();
		setupNotifications();
		setupUI();
		startBootstrap();
	}

	private void startBootstrap() {
		Log.d("gearpackEngine", "### startBootstrap");
		final Handler timer = new Handler();
		timer.postDelayed(new Runnable() {
			@Override
			public void run() {

				// Polls every 100 ms until no handler posts are pending, so popup preloading
				// starts only after queued UI work is done.
				if (_handlerPostCount == 0) {

					preLoadPopupView();

				} else {
					timer.postDelayed(this, 100);
				}
			}
		}, 100);
	}

	private void setup() {
		Log.d("gearpackEngine", "### setup");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String userID = sp.getString("gpUserID", null);
		if (userID != null) {
			gpJNIInterface.ConfigSetUserId(userID);
		}

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());

			// A missing message, config, mode, target or name throws, and the rest of the native
			// config, including the path, is then not set.
			String mode = jsonObject.getJSONObject("message").getJSONObject("config").getString("mode");
			String target = jsonObject.getJSONObject("message").getString("target");
			_appName = jsonObject.getJSONObject("message").getString("name");

			gpJNIInterface.ConfigSetAppId(_appCurrentID);
			gpJNIInterface.ConfigSetAppName(_appName);
			gpJNIInterface.ConfigSetVersion(_appVersion);
			gpJNIInterface.ConfigSetMode(mode);
			gpJNIInterface.ConfigSetTarget(target);
			gpJNIInterface.ConfigSetPath(getParentActivity().getFilesDir().getPath());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupFacebook() {
		Log.d("gearpackEngine", "### setupFacebook");
		gpFacebookManager.getInstance().init();


		if (gpFacebookManager.getInstance().isLoggedIn()) {
			setVariable("session.system_facebook_logged_in", "true", true);
		}
		else{
			setVariable("session.system_facebook_logged_in", "false", true);
			setVariable("session.system_facebook_user_ID", "", true);
			setVariable("session.system_facebook_user_name", "", true);
			setVariable("session.system_facebook_user_firstname", "", true);
			setVariable("session.system_facebook_user_lastname", "", true);
			setVariable("session.system_facebook_user_picture", "", true);
		}
	}

	private void setupBilling() {
		Log.d("gearpackEngine", "### setupBilling");
		JSONObject jsonObject;
		try {
			if(getAppConfig() != null) {
				jsonObject = new JSONObject(getAppConfig());
				String iapKey = jsonObject.getJSONObject("message").getJSONObject("config").getJSONObject("iap").getJSONObject("google").getString("publickey");

				if (!TextUtils.isEmpty(iapKey)) {
					gpIABManager.getInstance().init(getParentActivity(), iapKey);

					JSONArray iapList = jsonObject.getJSONObject("message").getJSONObject("config").getJSONObject("iap").getJSONObject("google").getJSONArray("items");
					for (int i = 0; i < iapList.length(); i++) {
						String iapID = iapList.getJSONObject(i).getString("id");
						boolean iapConsumable = iapList.getJSONObject(i).getBoolean("consumable");

						_iapConsumable.put(iapID, iapConsumable);
						gpIABManager.getInstance().addIapId(iapID);

						// Dots in product ids become underscores in the price variable name, e.g.
						// "a.b" gives "session.a_b_price", preset to "-".
						iapID = iapID.replace(".", "_");
						String value = String.format("session.%s_price", iapID);
						setVariable(value, "-");
					}

					// Setup starts only when at least one item was listed; an empty key skips
					// billing altogether.
					if (!_iapConsumable.isEmpty()) {
						gpIABManager.getInstance().startSetup();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupLeaderboard() {
		Log.d("gearpackEngine", "### setupLeaderboard");

		try {
			JSONObject jsonObject = new JSONObject(getAppConfig());
			JSONArray all_lb = jsonObject.getJSONObject("message").getJSONArray("leaderboards");

			for (int i = 0; i < all_lb.length(); i++) {
				String type = all_lb.getJSONObject(i).getString("type");
				String lbid = all_lb.getJSONObject(i).getString("leaderboard_id");
				long max = all_lb.getJSONObject(i).getLong("max_score");
				long min = all_lb.getJSONObject(i).getLong("min_score");

				gpJNIInterface.ConfigAddLeaderboard(type, lbid, max, min);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupGooglePlayGameServices() {
		Log.d("gearpackEngine", "### setupGooglePlayGameServices");

		gpPlayGameServices.getInstance().init();
		gpPlayGameServices.getInstance().authenticate();
	}

	private void setupLocale() {
		Log.d("gearpackEngine", "### setupLocale");

		String lang = getLanguage();
		gpJNIInterface.LocaleReset();

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());
			JSONArray langSupported = jsonObject.getJSONObject("message").getJSONObject("locale").getJSONArray("supported");
			JSONArray langList = jsonObject.getJSONObject("message").getJSONObject("locale").getJSONArray("dictionary");

			boolean isSupportedLang = false;
			for (int i = 0; i < langSupported.length(); i++) {
				if (TextUtils.equals(langSupported.getString(i), lang)) {
					isSupportedLang = true;
				}
			}

			if (isSupportedLang) {
				gpJNIInterface.LocaleSetLanguage(lang);
			} else {
				// Falls back to the first supported language; an empty "supported" array throws
				// here and aborts the rest of the locale setup.
				gpJNIInterface.LocaleSetLanguage(langSupported.getString(0));
			}

			for (int i = 0; i < langList.length(); i++) {
				String group = langList.getJSONObject(i).getString("group");
				String key = langList.getJSONObject(i).getString("key");
				JSONObject allText = langList.getJSONObject(i).getJSONObject("text");

				// Only the "googleplay" and "default" groups are loaded, and each must have text
				// for every supported code or getString throws.
				if(TextUtils.equals(group, "googleplay") || TextUtils.equals(group, "default")) {
					for (int j = 0; j < langSupported.length(); j++) {
						String code = langSupported.getString(j);
						String text = allText.getString(code);
						gpJNIInterface.LocaleAdd(key, group, code, text);
					}
				}
			}

			// The locale block is dropped from the stored config once loaded, so later parses of
			// _appConfig are smaller; setupLocale therefore works only on its first run.
			jsonObject.getJSONObject("message").remove("locale");
			_appConfig = jsonObject.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setupVar() {
		Log.d("gearpackEngine", "### setupVar");

		gpJNIInterface.ConfigRemoveAllDictionary();

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(getAppConfig());

			JSONArray dictionaries = jsonObject.getJSONObject("message").getJSONArray("dictionary");
			// Only the first dictionary feeds the userdefault pass; it must be the "userdefault"
			// one for userdata defaults to be set. An empty array throws here and skips the rest
			// of setupVar.
			JSONObject dict = dictionaries.getJSONObject(0);
			String name = dict.getString("id");
			// Throws if the first dictionary has no parameters
			dict.getJSONArray("parameters");
			JSONArray items = dict.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject var = items.getJSONObject(j);
				setVariable(String.format("%s.%s", name, var.getString("key")), var.getString("value"));

				if (TextUtils.equals(name, "userdefault")) {

					// With no stored user (_resetUserdata true) every userdefault value overwrites
					// userdata; otherwise only keys not already loaded from "gpUserData" are
					// filled, so saved values win.
					if (_resetUserdata) {
						setVariable(String.format("userdata.%s", var.getString("key")), var.getString("value"));
					} else {
						if (!gpJNIInterface.ConfigIsVariableExist(String.format("userdata.%s", var.getString("key")))) {
							setVariable(String.format("userdata.%s", var.getString("key")), var.getString("value"));
						}
					}

				}
			}


			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			String buildVersion = getVersionCode();
			// "gpAppReviewed" holds the build version first seen; the review flag is reset to
			// false on first launch and whenever the build differs from that stored version.
			String appVersionReviewed = sp.getString("gpAppReviewed", "");
			if (appVersionReviewed.isEmpty()) {
				sp.edit().putString("gpAppReviewed", buildVersion).apply();
				setVariable("userdata.system_app_reviewed", "false");
			} else if (!appVersionReviewed.equals(buildVersion)) {
				setVariable("userdata.system_app_reviewed", "false");
			}



			String curLang = gpJNIInterface.LocaleGetLanguage();
			String savedLang = gpJNIInterface.ConfigGetVariable("userdata.system_language");
			if (!TextUtils.isEmpty(curLang)) {
				// ConfigGetVariable seems to hand back the variable's own name when nothing is
				// stored, so an equal result means no language was saved yet; the current locale
				// is then saved, otherwise the saved language overrides the locale chosen in
				// setupLocale.
				if (savedLang.compareTo("userdata.system_language") == 0) {
					setVariable("userdata.system_language", curLang, false);
				} else {
					gpJNIInterface.LocaleSetLanguage(savedLang);
				}

				// Key/value dictionaries become flat "id.key" variables; any other parameter list
				// becomes a native dictionary whose items are stored as alternating names and
				// values joined with "^", e.g. "name^Bob^score^10".
				for (int i = 0; i < dictionaries.length(); i++) {
					JSONObject dict_item = dictionaries.getJSONObject(i);
					String name_item = dict_item.getString("id");
					JSONArray parameters_item = dict_item.getJSONArray("parameters");
					JSONArray items_item = dict_item.getJSONArray("items");

					if (parameters_item.length() == 2 && TextUtils.equals(parameters_item.getString(0), "key") && TextUtils.equals(parameters_item.getString(1), "value")) {
						for (int j = 0; j < items_item.length(); j++) {
							JSONObject var = items_item.getJSONObject(j);
							setVariable(String.format("%s.%s", name_item, var.getString("key")), var.getString("value"));
						}
					} else {
						//Create a new dictionary
						gpJNIInterface.ConfigAddDictionary(name_item);
						// Insert items into dictionnary
						for (int j = 0; j < items_item.length(); j++) {
							ArrayList<String> temp = new ArrayList<String>();

							for (int k = 0; k < parameters_item.length(); k++) {
								String key_item = parameters_item.getString(k);
								String value_item = items_item.getJSONObject(j).getString(key_item);
								temp.add(key_item);
								temp.add(value_item);
							}
							String joinedComponents = TextUtils.join("^", temp);
							gpJNIInterface.ConfigAddItemToDictionary(name_item, joinedComponents);
						}
					}
				}

				if (_internetAvailable) {
					setVariable("session.system_internet_available", "true", true);
				} else {
					setVariable("session.system_internet_available", "false", true);
				}

				setupNewDay();

				// Removing "dictionary" here means a second setupVar run throws at the
				// getJSONArray above and loads nothing.
				jsonObject.getJSONObject("message").remove("dictionary");
				_appConfig = jsonObject.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
