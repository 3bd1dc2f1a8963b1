package com.ralvevia.gearpack;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import com.ralvevia.gearpack.facebook.gpFacebookManager;
import com.ralvevia.gearpack.gpgs.gpPlayGameServices;
import com.ralvevia.gearpack.iab.gpIABManager;
import com.ralvevia.gearpack.plugins.gearpackPlugin;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gearpackEngine {

	private boolean _interfaceLocked = false;
	private ViewGroup _parentView = null;
	private ViewGroup _gameView = null;

	private boolean _gameRunning = false;

	private Map<String, Boolean> _iapConsumable = null;
	private Map<String, JSONObject> _iapParams = null;

	private Map<String, HashMap<String, Object>> _popupList;

	private boolean _exitFade;

	private Map<String, String> _appCurrencyCode;

	public interface OnFBShareCallback {
		void onSuccess();
		void onCancel();
		void onError();
	}


	// ------------------------------------------------------------------------------------
	private void commandShare(final JSONObject params) {
		Log.d("gearpackEngine", "### commandShare");

		try {
			if (params != null) {

				String imagefile = getValueFromJson("image", params);
				String imagepath = "";
				if (imagefile == null) {
					imagepath = "";
				} else {
					imagepath = gpJNIInterface.ConfigGetPathForFileName(imagefile);
				}
				final String msg;
				String message = getValueFromJson("message", params);
				if (message == null) {
					msg = "";
				} else {
					msg = gpJNIInterface.ConfigEvalVariable(message);
				}

				String messageTitle = getValueFromJson("title", params);
				if (messageTitle != null) {
					gpJNIInterface.ConfigEvalVariable(messageTitle);
				}

				String sharedurl = getValueFromJson("url", params);
				final String url;
				if (sharedurl == null) {
					url = "";
				} else {
					url = gpJNIInterface.ConfigEvalVariable(sharedurl);
				}

				final String shareSystem = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_SYSTEM.ordinal());
				final String shareFacebookPost = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_FACEBOOK_POST.ordinal());
				final String shareTwitterPost = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_TWITTER_POST.ordinal());
				final String shareFailedNoService = gpJNIInterface.CommandGetModeName(gpEnums.GearParams.PARAM_SHARE_ERROR_NOSERVICE.ordinal());

				// With no "type", or a type matching none of the three share modes, nothing is
				// shared and the command just completes.
				if (!params.isNull("type")) {
					if (TextUtils.equals(params.getString("type"), shareSystem)) {
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						final Uri uri;
						// An image path switches the MIME type to PNG and attaches it as a stream;
						// otherwise only the text is sent.
						if ( !TextUtils.isEmpty(imagepath) ) {
							uri = Uri.parse(imagepath);
							i.setType("image/PNG");
							i.putExtra(Intent.EXTRA_STREAM, uri);
						} else {
							i.setType("text/plain");
						}

						i.putExtra(Intent.EXTRA_TEXT, msg);
						i.putExtra(Intent.EXTRA_SUBJECT, "");
						Intent shareIntentChooser = Intent.createChooser(i, "");
						getParentActivity().startActivity(shareIntentChooser);

					} else if ( TextUtils.equals(params.getString("type"), shareFacebookPost) ) {

						gpFacebookManager.getInstance().share(msg,imagepath,url, new OnFBShareCallback() {
							@Override
							public void onSuccess() {
							}

							@Override
							public void onCancel() {
							}

							// Only an error takes the script anywhere: it goes to the action named
							// under the no-service key, or just completes if that key is absent or
							// empty.
							@Override
							public void onError() {
								try {
									String actionname;
									String action = getValueFromJson(shareFailedNoService, params);
									if ( action == null) {
										actionname = "";
									} else {
										actionname = params.getString(shareFailedNoService);
									}

									if ( TextUtils.isEmpty(actionname) ) {
										gpJNIInterface.GearCommandCompleted();
									} else {
										gpJNIInterface.GearGoToAction(actionname);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					} else if ( TextUtils.equals(params.getString("type"), shareTwitterPost) ) {
						// Twitter sharing is offered only when this package is installed;
						// otherwise it falls through to the same no-service action as a Facebook
						// error.
						String TWITTER_PACKAGE_NAME = "com.twitter.android";
						if ( appInstalled(TWITTER_PACKAGE_NAME) ) {
							Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setPackage(TWITTER_PACKAGE_NAME);

							final Uri uri;
							if (!TextUtils.isEmpty(imagepath)) {
								uri = Uri.parse(imagepath);
								shareIntent.setType("image/PNG");
								shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							} else {
								shareIntent.setType("text/plain");
							}

							// The URL is appended to the message for Twitter, e.g. "Hi" and "x.io"
							// give "Hi x.io"; with no URL a trailing space remains.
							shareIntent.putExtra(Intent.EXTRA_TEXT,msg+" " + url);
							shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");

							Intent shareIntentChooser = Intent.createChooser(shareIntent, "");
							getParentActivity().startActivity(shareIntentChooser);
						} else  {
							try {
								String action = getValueFromJson(shareFailedNoService, params);
								String actionname;
								if ( action == null) {
									actionname = "";
								} else {
									actionname = params.getString(shareFailedNoService);
								}

								if ( TextUtils.isEmpty(actionname) ) {
									gpJNIInterface.GearCommandCompleted();
								} else {
									gpJNIInterface.GearGoToAction(actionname);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

					}
				}

				// This runs after every branch, including the asynchronous Facebook one.
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearCommandCompleted();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The package counts as installed only if its info lookup does not throw
	 * NameNotFoundException.
	 */
	private boolean appInstalled(String uri) {
		PackageManager pm = getParentActivity().getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	//------------------------------------------------------------------------------------
	private void commandReview(final JSONObject params) {
		Log.d("gearpackEngine", "### commandReview");

		// Opens this app's own page through the market scheme, using the running package name.
		String appUrl = "market://details?id=";
		String pckName = getParentActivity().getPackageName();

		getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl + pckName)));
		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandGoToStore(final JSONObject params) {
		Log.d("gearpackEngine", "### commandGoToStore");
		if (params != null) {
			try {
				String appid;
				String value = getValueFromJson("appid", params);
				if (value == null) {
					appid = "";
				} else {
					// The evaluated expression is used directly as the URI; an empty result opens
					// nothing.
					appid = gpJNIInterface.ConfigEvalExpression(value);
				}

				if (!appid.isEmpty()) {
					getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appid)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandStartGame(final JSONObject json) {
		Log.d("gearpackEngine", "### commandStartGame");

		// Completion is signalled before the game starts.
		gpJNIInterface.GearCommandCompleted();
		startGame(false);
	}

	//------------------------------------------------------------------------------------
	// exit game (from game to app)
	private void commandExitGame(final JSONObject params) {
		Log.d("gearpackEngine", "### commandExitGame");

		_interfaceLocked = true;

		gpJNIInterface.GearCommandCompleted();

		gpJNIInterface.GearClearAction();

		runSafelyOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (params == null) {
					gpJNIInterface.GearCommandCompleted();
					return;
				}

				// The loading view is detached from any previous parent before it is added,
				// because a view can have only one parent; it then covers everything and fades in
				// over 400 ms.
				getLoadingView().clearAnimation();
				getLoadingView().setAlpha(0.0f);
				if (getLoadingView().getParent() != null) {
					((ViewGroup)getLoadingView().getParent()).removeView(getLoadingView());
				}
				getParentView().addView(getLoadingView());
				getLoadingView().bringToFront();

				actionCallback(params);

				AnimatorSet s = new AnimatorSet();
				s.playTogether(
					ObjectAnimator.ofFloat(getLoadingView(), "alpha", 0.0f, 1.0f));
				s.setDuration(400);
				s.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);


						_exitFade = true;

						int target = gpJNIInterface.ConfigGetTarget();

						// remove popups
						gearPopupViewController popupViewController;
						// Popup root views are taken off the parent view before the controller
						// list is cleared, since clearing drops the references needed to remove
						// them.
						for (int i = 0; i < getPopupController().getPopupCount(); ++i) {
							popupViewController = getPopupController().getPopupViewController(i);
							if (popupViewController != null) {
								getParentView().removeView(popupViewController.getRootView());
							}
						}

						getPopupController().removeAllPopupViewController();

						if (target == gpEnums.GearAppTarget.Html5.ordinal()) {
							gearPopupViewController pointer = getPopupController().getPopupWebViewController();
							if ( pointer != null ) {
								// remove common popup webview
								pointer.webViewDestroy();
								getParentView().removeView(pointer.getRootView());
							}
						} else if (target == gpEnums.GearAppTarget.Native.ordinal()) {
							// In this method the interface is unlocked only for the Native target.
							_interfaceLocked = false;

							gearpackPlugin.notifyStopGame();

							_gameRunning = false;
							setVariable("session.system_game_running", "false", false);

							// remove game view
							if (_gameView != null) {
								_gameView.setVisibility(View.INVISIBLE);
							}

							getPageController().getRootView().setVisibility(View.VISIBLE);

						}

						try {
							// popup 옵션을 받았을 때 해당 팝업을 보여준다.
							if (!TextUtils.isEmpty(params.getString("id"))) {
								params.put("hide_previous_ui", "false");
								params.put("mode", "popup");

								JSONObject command = new JSONObject();
								command.put("name", "show_ui");
								command.put("parameters", params);

								gpJNIInterface.GearExecuteCommand(command.toString());
							} else {
								fadeIn();
							}

							saveUserData();
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
				s.start();
			}
		});
	}


	//-------------------------------------------------------
	private void commandPurchase(final JSONObject params) {
		Log.d("gearpackEngine", "### commandPurchase");

		try {
			if (params != null) {
				String pID = "";
				if(!params.isNull("product_id")) pID = gpJNIInterface.ConfigGetVariable(params.getString("product_id"));

				Map<String, String> event = new HashMap<String, String>();

				event.put("name", pID);
				event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());
				gearAnalytics.trackEvent("start_purchase", event);

				Log.d("gearpackEngine", "productId: " + pID);

				//현재 상품을 담아둔다.
				_iapParams.put(pID, params);

				String developerPayload = getDeveloperPayload();
				// The product must have an entry in _iapConsumable. The prefix travels in the
				// payload, e.g. "consume_" plus the developer payload for a consumable.
				String payload = _iapConsumable.get(pID) ? "consume_" : "nonconsume_";
				payload += developerPayload;

				gpIABManager.getInstance().purchaseProduct(pID, payload);

			} else {
				gpJNIInterface.GearCommandCompleted();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	private void commandRestorePurchase(final JSONObject params) {
		Log.d("gearpackEngine", "### commandRestorePurchase");

		gpJNIInterface.GearCommandCompleted();
	}

	/**
	 * Grants the configured rewards, logs analytics, saves, then runs the "success" action stored
	 * when the purchase started.
	 */
	public void purchaseSuccess(String productId) {
		Log.d("gearpackEngine", "### purchaseSuccess: " + productId);

		try {
			JSONObject config = new JSONObject(getAppConfig());
			JSONObject iap = null;
			JSONArray iaps = config.getJSONObject("message").getJSONObject("config").getJSONObject("iap")
					.getJSONObject("google")
					.getJSONArray("items");
			String tempId = "";
			// Takes the first item whose id matches; once a match is found, tempId equals
			// productId.
			for (int j = 0; j < iaps.length(); j++) {
				tempId = iaps.getJSONObject(j).getString("id");
				if ( TextUtils.equals(tempId, productId) ) {
					iap = iaps.getJSONObject(j);
					break;
				}
			}

			if ( iap != null ) {
				JSONArray itemlist = iap.getJSONArray("reward");
				// Every reward entry is granted and its name added to the tracking list, so an
				// item with two rewards updates two counters.
				for (int i = 0; i < itemlist.length(); i++) {
					String name = itemlist.getJSONObject(i).getString("name");
					String count = itemlist.getJSONObject(i).getString("count");

					gpJNIInterface.ConfigReward(name, count);
					updateGearTrackingList(new String[]{name});
				}
			}

			if ( iap != null ) {
				Map<String, String> event = new HashMap<String, String>();
				event.put("price", _appCurrencyCode.get("price"));
				event.put("currency", _appCurrencyCode.get("currency"));
				event.put("name", iap.getString("name"));
				event.put("productID", tempId);
				event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());

				gearAnalytics.trackPurchaseEvent("purchase_completed", event);
			}

			saveUserData();

			// success action
			String actionname = _iapParams.get(productId).getString("success");
			if ( TextUtils.isEmpty(actionname) ) {
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearGoToAction(actionname);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The "error" action runs before the analytics event is sent.
	 */
	public void purchaseFailed(String productId) {
		Log.d("gearpackEngine", "### purchaseFailed: " + productId);

		try {
			String actionname = _iapParams.get(productId).getString("error");
			if ( TextUtils.isEmpty(actionname) ) {
				gpJNIInterface.GearCommandCompleted();
			} else {
				gpJNIInterface.GearGoToAction(actionname);
			}

			Map<String, String> event = new HashMap<String, String>();
			event.put("name", productId);
			event.put("time", gpJNIInterface.RestAPIGetUTCTimeAsString());
			gearAnalytics.trackEvent("failed_purchase", event);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A cancel just completes the command; no stored action runs.
	 */
	public void purchaseCanceled(String productId) {
		Log.d("gearpackEngine", "### purchaseCanceled: " + productId);

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandSetVar(final JSONObject params) {
		Log.d("gearpackEngine", "### commandSetVar");

		if (params != null) {
			try {
				String key = "";
				if (!params.isNull("var")) key = params.getString("var");
				String value = "";
				if (!params.isNull("value")) value = params.getString("value");

				setVariable(key, value, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandGetVar(final JSONObject params) {
		Log.d("gearpackEngine", "### commandGetVar");
		if (params != null) {
			gpJNIInterface.GearCommandCompleted();
		}
	}


	//------------------------------------------------------------------------------------
	private void commandIncrVar(final JSONObject params) {
		// Adds and clamps at the limit. A non-integer value, current value or limit is treated as
		// 0; e.g. current 8, value 5, limit 10 stores 10, and with no integer limit the result is
		// 0 for any non-negative sum.
		Log.d("gearpackEngine", "### commandIncrVar");
		if (params != null) {
			try {
				String key = params.getString("var");
				String inc = params.getString("value");
				String max = params.getString("limit");

				long inc_count = 0;
				long cur_count = 0;
				long max_count = 0;

				String inc_value = gpJNIInterface.ConfigEvalVariable(inc);
				String cur_value = gpJNIInterface.ConfigEvalVariable(key);
				String max_value = gpJNIInterface.ConfigEvalVariable(max);

				if (gpJNIInterface.UtilIsInteger(inc_value)) {
					// Each value is parsed as an int and widened to long, so the sum cannot
					// overflow.
					inc_count = Integer.parseInt(inc_value);
				}

				if (gpJNIInterface.UtilIsInteger(cur_value)) {
					cur_count = Integer.parseInt(cur_value);
				}

				if (gpJNIInterface.UtilIsInteger(max_value)) {
					max_count = Integer.parseInt(max_value);
				}

				// increase counter 구현
				long count = cur_count;
				if ((cur_count + inc_count) >= max_count) {
					count = max_count;
				} else {
					count = (cur_count + inc_count);
				}

				setVariable(key, String.valueOf(count), true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandDecrVar(final JSONObject params) {
		// Subtracts and clamps at the limit, e.g. current 3, value 5, limit 0 stores 0; current 9,
		// value 2 stores 7.
		Log.d("gearpackEngine", "### commandDecrVar");

		if (params != null) {
			try {
				String key = params.getString("var");
				String dec = params.getString("value");
				String min = params.getString("limit");

				// decrease counter 구현
				String inc_value = gpJNIInterface.ConfigEvalVariable(dec);
				String cur_value = gpJNIInterface.ConfigEvalVariable(key);
				String min_value = gpJNIInterface.ConfigEvalVariable(min);

				// Any non-integer operand leaves the variable unchanged.
				if (!gpJNIInterface.UtilIsInteger(inc_value) || !gpJNIInterface.UtilIsInteger(cur_value)) {
					gpJNIInterface.GearCommandCompleted();
					return;
				} else if (!gpJNIInterface.UtilIsInteger(min_value)) {
					gpJNIInterface.GearCommandCompleted();
					return;
				}

				int inc_count = Integer.parseInt(inc_value);
				int cur_count = Integer.parseInt(cur_value);
				int min_count = Integer.parseInt(min_value);

				int count = cur_count;
				if ((cur_count - inc_count) <= min_count) {
					count = min_count;
				} else {
					count = (cur_count - inc_count);
				}

				setVariable(key, String.valueOf(count), true);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}


		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	private void commandDoesVarExist(final JSONObject params) {
		Log.d("gearpackEngine", "### commandDoesVarExist");

		if (params != null) {
			try {
				String key = params.getString("var");
				String valueTrue = params.getString("true");
				String valueFalse = params.getString("false");

				boolean ret = gpJNIInterface.ConfigIsVariableExist(key);
				if (ret == true) {
					// true이면 해당 id로 이동.
					gpJNIInterface.GearGoToAction(valueTrue);
				} else if (!TextUtils.isEmpty(valueFalse)) {
					gpJNIInterface.GearGoToAction(valueFalse);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandGameStarted(final JSONObject params) {
		Log.d("gearpackEngine", "### commandGameStarted");


		// Removes the loading view shown during start-up once the game reports it has started.
		if (getLoadingView() != null) {
			_parentView.removeView(getLoadingView());
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandSaveUserData(final JSONObject params) {
		Log.d("gearpackEngine", "### commandSaveUserData");

		saveUserData();

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandSetLanguage(final JSONObject params) {
		Log.d("gearpackEngine", "### commandSetLanguage");

		if (params != null) {
			try {
				String lang = params.getString("language");

				JSONObject config = new JSONObject(getAppConfig());
				JSONArray langs = config.getJSONObject("message").getJSONObject("locale").getJSONArray("supported");
				boolean founded = false;
				// The language is applied only if it appears in the config's supported list;
				// otherwise nothing changes.
				for (int i = 0; i < langs.length(); ++i) {
					if ( TextUtils.equals(langs.getString(i), lang) ) {
						founded = true;
					}
				}

				if ( founded == true ) {
					// Sets the engine language, stores it in user data and saves before the
					// content is rebuilt, so the choice persists.
					gpJNIInterface.LocaleSetLanguage(lang);

					// _userdata 저장
					setVariable("userdata.system_language", lang, true);
					saveUserData();
					updateContent(null);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}



	//------------------------------------------------------------------------------------
	private void commandOpenUrl(final JSONObject params) {
		Log.d("gearpackEngine", "### commandOpenUrl");

		if (params != null) {
			try {
				String value = getValueFromJson("url", params);
				String url;
				if (value == null) {
					url = "";
				} else {
					url = gpJNIInterface.ConfigEvalExpression(value);
				}

				// An empty or missing URL opens nothing; any exception from evaluation or launch
				// is caught, and completion is still signalled.
				if (!url.isEmpty()) {
					getParentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}


	//------------------------------------------------------------------------------------
	private void commandShowGC(final JSONObject params) {
		Log.d("gearpackEngine", "### commandShowGC");

		try {
			String target = params.getString("default");
			// When not signed in this only starts sign-in and shows nothing; when signed in, any
			// value other than "achievement" shows leaderboards.
			if (gpPlayGameServices.getInstance().isSignedIn()) {
				if (!TextUtils.isEmpty(target)
						&& TextUtils.equals(target, "achievement")) {
					gpPlayGameServices.getInstance().showAchievements();
				} else {
					gpPlayGameServices.getInstance().showLeaderboards();
				}
			} else {
				gpPlayGameServices.getInstance().init();
				gpPlayGameServices.getInstance().authenticate();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		gpJNIInterface.GearCommandCompleted();
	}

	//------------------------------------------------------------------------------------
	// Updates the given gear only inside the popup named by "popupid".
	private void commandUpdate(final JSONObject params) {
		Log.d("gearpackEngine", "### commandUpdate");
		if (params != null) {
			try {
				String gearID = params.getString("id");

				String popupID = params.getString("popupid");

				if (!TextUtils.isEmpty(gearID)) {
					gearViewController viewController = null;

					// An empty popupid refreshes the current UI instead of a single gear.
					if (TextUtils.isEmpty(popupID)) {
						currentUI();
					} else {

						String json = "";
						HashMap<String, Object> obj = _popupList.get(popupID);
						if ( obj != null ) {
							json = (String)obj.get("json");
							// Parsing the stored popup JSON makes a malformed entry throw, which
							// skips the update.
							new JSONObject(json);
							viewController = (gearViewController) obj.get("view");
						}

						if (viewController != null)
							viewController.updateGear(gearID);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		gpJNIInterface.GearCommandCompleted();
	}

}
