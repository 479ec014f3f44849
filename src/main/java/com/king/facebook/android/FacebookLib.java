/*
 * Bridges the Facebook Android SDK to native game code. Each public method starts its work on the
 * activity's UI thread, and SDK callbacks answer by queuing Runnables that poll() runs later,
 * calling the native on* methods with the caller's userData. Dialogs and Graph requests get
 * increasing ids from separate counters so native code can match the answers. Sign-in and publish
 * reauthorization instead share mRequestUserData and mReadRequest, which the session status
 * callback call() reads to choose which result to report. dialog and requestWithGraphPath return 0
 * until signIn or reauthorizeForPublish has run startSession, because mFacebook stays null before
 * that.
 */
package com.king.facebook.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.king.core.GameActivity;
import com.king.core.GameActivityListener;
import com.king.core.GameLib;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Registered in the constructor as a listener of the activity, so activity results reach the SDK
 * session, and as a status callback on each session it builds.
 */
public class FacebookLib implements Session.StatusCallback, GameActivityListener {
	/**
	 * Only the ordinal crosses to native code, so the order of the constants is part of the
	 * contract: OK is 0, CANCELLED is 2 and UNEXPECTED_ERROR is 4.
	 */
	private enum ESessionResult {
		SESSION_RESULT_OK,
		SESSION_RESULT_NO_PERMISSIONS,
		SESSION_RESULT_CANCELLED,
		SESSION_RESULT_TIMED_OUT,
		SESSION_RESULT_UNEXPECTED_ERROR,
	}

	private static final String TAG = "FacebookLib";

	private Facebook mFacebook;
	/**
	 * Static, so all instances share it, and each constructor overwrites it with the current
	 * activity.
	 */
	private static GameActivity mActivity;
	private String mAppId;
	private long mFacebookSession;
	private int mDialogIdCounter;
	private int mRequestIdCounter;
	private String[] mRequestedPublishPermissions;
	/**
	 * Filled from SDK callbacks on other threads and drained by poll(), which is why the queue is
	 * concurrent.
	 */
	private Queue<Runnable> mMainThreadCallbacks;
	private boolean mFrictionless;
	/**
	 * Non-zero means a signIn or reauthorizeForPublish result is still owed. call() ignores
	 * session changes while it is 0 and clears it after queuing a result, so a caller that passes
	 * userData 0 never gets a result from call().
	 */
	private long mRequestUserData;
	/**
	 * True for signIn and false for reauthorizeForPublish; it picks which native callback call()
	 * reports to.
	 */
	private boolean mReadRequest;

	public FacebookLib(long facebookSession) {
		Log.v(TAG, "FacebookLib()");
		mActivity = GameLib.mContext;
		mDialogIdCounter = 0;
		mRequestIdCounter = 0;
		mFacebookSession = facebookSession;

		mMainThreadCallbacks = new ConcurrentLinkedQueue<Runnable>();
		mFrictionless = false;
		mReadRequest = true;
		mRequestUserData = 0;

		// Registering here lets onGameActivityResult forward login activity results; destroy()
		// removes the registration.
		mActivity.addListener(this);
	}

	public void destroy() {
		Log.v(TAG, "destroy()");

		mActivity.removeListener(this);

		// Closing the session, detaching this callback and clearing the active session leaves no
		// session pointing back at this instance.
		Session session = Session.getActiveSession();
		if (session != null) {
			session.close();
			session.removeCallback(this);
			Session.setActiveSession(null);
		}
	}

	public void enableFrictionlessRequests(boolean enable) {
		mFrictionless = enable;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	/**
	 * Login completes only when the activity result is handed to the active session; with no
	 * session the result is dropped.
	 */
	public void onGameActivityResult(int requestCode, int resultCode, Intent results) {
		Session session = Session.getActiveSession();
		Log.v(TAG, "onActivityResult()");
		if (session != null) {
			session.onActivityResult(mActivity, requestCode, resultCode, results);
		}
	}

	public void onGameActivityIntent(Intent intents) {
		Log.v(TAG, "onGameActivityIntent()");
	}

	public void onGameActivityResume() {
		Log.v(TAG, "onGameActivityResume()");
	}

	public void onGameActivityDestroy() {
		Log.v(TAG, "onGameActivityDestroy()");
	}

	/**
	 * Always builds a fresh session for mAppId, so setAppId must be called first. The old session
	 * only loses this callback and is not closed. When openSession is true and a token is cached
	 * (CREATED_TOKEN_LOADED), the session opens for read without a login screen. The Facebook
	 * wrapper is created once and pointed at the newest session.
	 */
	private void startSession(boolean openSession) {
		Session oldSession = Session.getActiveSession();
		if (oldSession != null) {
			oldSession.removeCallback(this);
		}

		Session session = new Session.Builder(mActivity).setApplicationId(mAppId).build();
		session.addCallback(this);
		Session.setActiveSession(session);

		if (openSession && SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
			session.openForRead(null);
		}

		if (mFacebook == null) {
			mFacebook = new Facebook(mAppId);
		}

		mFacebook.setSession(session);
	}

	/**
	 * False both when there is no active session and when one is created but not yet open.
	 */
	public boolean isSessionValid() {
		Session session = Session.getActiveSession();
		return session != null ? session.isOpened() : false;
	}

	/**
	 * Returns the new dialog id, or 0 when no session has been started. The id later comes back
	 * with exactly one of onDialogComplete, onDialogError or onDialogCancel. paramKeys and
	 * paramValues are paired by index.
	 */
	public int dialog(final String action, final String[] paramKeys, final String[] paramValues,
			final long userData) {
		Log.v(TAG, "dialog()");
		assert (paramKeys.length == paramValues.length);
		if (mFacebook != null) {
			// Pre-increment makes the first id 1, which keeps 0 free for the failure return.
			final int currentId = ++mDialogIdCounter;
			final Bundle params = new Bundle();
			for (int i = 0, length = paramKeys.length; i < length; i++) {
				params.putString(paramKeys[i], paramValues[i]);
			}

			// The flag is written after the caller's pairs, so it replaces any "frictionless" key
			// the caller passed.
			if (mFrictionless) {
				params.putString("frictionless", "1");
			} else {
				params.putString("frictionless", "0");
			}

			// The dialog is shown on the UI thread; its results are only queued and reach native
			// code when poll() runs.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFacebook.dialog(mActivity, action, params, new Facebook.DialogListener() {
						@Override
						public void onFacebookError(final FacebookError e) {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onDialogError(currentId, e.getMessage(), userData);
								}
							});
						}

						@Override
						public void onError(final DialogError e) {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onDialogError(currentId, e.getMessage(), userData);
								}
							});
						}

						@Override
						public void onComplete(final Bundle values) {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									// Keys and values are flattened into two parallel arrays of
									// the same length, read with getString, so index i of keys
									// pairs with index i of vals.
									final int size = values.size();
									final Object[] keys = new Object[size];
									final Object[] vals = new Object[size];
									int i = 0;
									for (String key : values.keySet()) {
										keys[i] = key;
										vals[i] = values.getString(key);
										++i;
									}
									onDialogComplete(currentId, keys, vals, userData);
								}
							});
						}

						@Override
						public void onCancel() {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onDialogCancel(currentId, userData);
								}
							});
						}
					});
				}
			});
			return currentId;
		}
		return 0;
	}

	/**
	 * Uses the same id scheme as dialog() but its own counter, so a dialog and a request can share
	 * an id. httpMethod must name an HttpMethod constant, such as "GET" or "POST"; otherwise
	 * valueOf throws on the UI thread.
	 */
	public int requestWithGraphPath(final String httpMethod, final String path,
			final String[] paramKeys, final String[] paramValues, final long userData) {
		Log.v(TAG, "requestWithGraphPath()");
		if (mFacebook != null) {
			final int currentId = ++mRequestIdCounter;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final int length = paramKeys.length;
					Bundle params = new Bundle(length);
					for (int i = 0; i < length; i++) {
						params.putString(paramKeys[i], paramValues[i]);
					}

					// Takes whichever session is active when the Runnable runs, not the one active
					// at call time.
					Request request = new Request(Session.getActiveSession(), path, params, HttpMethod.valueOf(httpMethod), new Request.Callback() {
						@Override
						public void onCompleted(final Response response) {
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									// An error takes precedence over the body; on success the
									// whole graph object goes back to native code as one JSON
									// string.
									if (response.getError() != null) {
										onGraphError(currentId, response.getError().getErrorMessage(), userData);
									} else {
										onGraphComplete(currentId, response.getGraphObject().getInnerJSONObject().toString(), userData);
									}
								}
							});
						}
					});
					request.executeAsync();
				}
			});
			return currentId;
		}
		return 0;
	}

	/**
	 * Runs queued callbacks on the calling thread until the queue is empty, including callbacks
	 * added while it drains. Native results arrive only as often as this is called.
	 */
	public void poll() {
		Runnable callback;
		do {
			callback = mMainThreadCallbacks.poll();
			if (callback != null) {
				Log.v(TAG, "poll, run one callback");
				callback.run();
			}
		} while (callback != null);
	}

	/**
	 * Unlike dialogs and Graph requests, no id is returned; userData alone identifies the answer.
	 */
	public void requestUser(final long userData) {
		Log.v(TAG, "requestUser");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "requestUser Runnable");
				Session session = Session.getActiveSession();
				Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
					// callback after Graph API response with user object
					@Override
					public void onCompleted(final GraphUser user,
							final Response response) {
						mMainThreadCallbacks.add(new Runnable() {
							@Override
							public void run() {
								FacebookRequestError error = response.getError();
								// A user object counts as success even if an error is also set.
								// Missing fields become empty strings, so native code never
								// receives null for them.
								if (user != null) {
									final String id = user.getId() != null ? user.getId() : "";
									final String name = user.getName() != null ? user.getName() : "";
									final String firstName = user.getFirstName() != null ? user.getFirstName() : "";
									final String lastName = user.getLastName() != null ? user.getLastName() : "";
									final String profileURL = user.getLink() != null ? user.getLink() : "";
									final String username = user.getUsername() != null ? user
											.getUsername() : "";
									onRequestUserComplete(id, name, firstName, lastName, profileURL, username, userData);
								} else if (error != null) {
									onRequestUserError(error.getErrorMessage(), userData);
								} else {
									onRequestUserError("Unknown error.", userData);
								}
							}
						});
					}
				});

				request.executeAsync();
			}
		});
	}

	/**
	 * Session status callback serving signIn and reauthorizeForPublish. While a result is owed,
	 * each state change either queues a success, queues an error, or leaves the request pending.
	 * It stays pending for a state that is neither opened nor closed and comes with no exception,
	 * such as OPENING, and for a publish request also on OPENED without the permissions.
	 */
	public void call(Session session, SessionState state, final Exception exception) {
		if (mRequestUserData != 0) { // Only handle if it was requested with signIn or
								// reauthorizeForPublish
			String errorMsg = null; // ie no error
			if (mReadRequest) { // signIn
				Log.v(TAG, "signIn, state: " + state);
				if (exception != null) {
					errorMsg = exception.getMessage();
				} else {
					if (state.isOpened()) {
						// Copied into a final local because mRequestUserData is cleared straight
						// after, before the queued Runnable runs.
						final long fRequestUserData = mRequestUserData;
						mMainThreadCallbacks.add(new Runnable() {
							@Override
							public void run() {
								onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
							}
						});
						mRequestUserData = 0;
					} else if (state.isClosed()) {
						errorMsg = "Unknown Facebook error";
					}
				}
			} else { // reauthorizeForPublish
				Log.v(TAG, "reauthorizeForPublish, state: " + state);
				if (exception != null) {
					errorMsg = exception.getMessage();
				} else {
					if (state.isOpened() && (state == SessionState.OPENED_TOKEN_UPDATED
							|| hasPermissions(mRequestedPublishPermissions))) {
						// An opened session is checked against the permissions stored by
						// reauthorizeForPublish. If all are granted, native code gets both the
						// read and the publish success with the same userData. If any is missing
						// once the permission screen has updated the token, it gets CANCELLED
						// (ordinal 2) with a fixed message; a session reopened from the cache
						// without them still waits for that screen.
						if (hasPermissions(mRequestedPublishPermissions)) {
							final long fRequestUserData = mRequestUserData;
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
									onReauthorizeWithPublishPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
								}
							});
						} else {
							final long fRequestUserData = mRequestUserData;
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onReauthorizeWithPublishPermissions("User canceled login",
											ESessionResult.SESSION_RESULT_CANCELLED.ordinal(), fRequestUserData);
								}
							});
						}
						mRequestUserData = 0;
					} else if (state.isClosed()) {
						errorMsg = "Unknown Facebook error";
					}
				}
			}
			// Both an exception and a closed session end here as UNEXPECTED_ERROR (ordinal 4).
			// mReadRequest is captured now because a later signIn or reauthorizeForPublish can
			// change it before poll() runs.
			if (errorMsg != null) {
				final String fErrorMsg = errorMsg;
				final long fRequestUserData = mRequestUserData;
				final boolean fReadRequest = mReadRequest;
				mMainThreadCallbacks.add(new Runnable() {
					@Override
					public void run() {
						if (fReadRequest) {
							Log.v(TAG, "onOpenWithReadPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
							onOpenWithReadPermissions(fErrorMsg,
									ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), fRequestUserData);
						} else {
							Log.v(TAG, "onReauthorizeWithPublishPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
							onReauthorizeWithPublishPermissions(fErrorMsg,
									ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), fRequestUserData);
						}
					}
				});
				mRequestUserData = 0;
			}
		}
	}

	/**
	 * Splits the query on '&' and each pair at its first '=', URL-decoding both sides. For
	 * "access_token=abc&expires_in=3600" it returns access_token=abc and expires_in=3600 in input
	 * order, and a repeated key keeps its last value. A pair without '=', or a URI with no query,
	 * throws a RuntimeException, which accessTokenFromUrl catches.
	 */
	private Map<String, String> splitQuery(URI uri)
			throws UnsupportedEncodingException {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		String query = uri.getQuery();
		String[] pairs = query.split("&");
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
					URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
		}
		return query_pairs;
	}

	/**
	 * Returns null unless both access_token and expires_in are present and parse. Any parse,
	 * decode or URI failure is logged and also yields null.
	 */
	private AccessToken accessTokenFromUrl(String url) {
		AccessToken accessToken = null;
		try {
			Map<String, String> params = splitQuery(new URI(url));
			String token = params.get("access_token");
			String timeOut = params.get("expires_in");
			if (token != null && timeOut != null) {
				Date now = new Date();
				long secondsFromBase = Long.parseLong(timeOut);
				// expires_in counts seconds: "3600" gives now plus 3,600,000 ms, while "0" maps to
				// the largest possible Date.
				Date timeoutTime = new Date(secondsFromBase == 0 ? Long.MAX_VALUE
						: now.getTime() + secondsFromBase * 1000L);
				accessToken = AccessToken.createFromExistingAccessToken(
						token, timeoutTime, now, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null);
			}
		} catch (RuntimeException e) {
			Log.v(TAG, "Can't get expiration time from url");
		} catch (UnsupportedEncodingException e) {
			Log.v(TAG, "Can't decode url string");
		} catch (URISyntaxException e) {
			Log.v(TAG, "Invalid url");
		}
		return accessToken;
	}

	/**
	 * Records userData and the read flag before any UI work, so call() can attribute the outcome.
	 * When url is null the session opens normally with the given read permissions. Otherwise it
	 * opens from the token carried in the url's query, and if no token can be built the request
	 * ends with UNEXPECTED_ERROR.
	 */
	public void signIn(final String[] permissions, final String url, final long userData) {
		Log.v(TAG, "signIn");
		mRequestUserData = userData;
		mReadRequest = true;
		if (!isSessionValid()) {
			startSession(false);
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Session session = Session.getActiveSession();
				// A session that is already open is reported at once on the UI thread rather than
				// through the queue.
				if (session.isOpened()) {
					mRequestUserData = 0;
					onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), userData);
				} else {
					if (url == null) {
						openSessionSignIn(permissions, session);
					} else {
						Log.v(TAG, "Open with url");
						AccessToken accessToken = accessTokenFromUrl(url);
						if (accessToken != null) {
							session.open(accessToken, FacebookLib.this);
						} else {
							Log.w(TAG, "Failed to create access token from url");
							mRequestUserData = 0;
							mMainThreadCallbacks.add(new Runnable() {
								@Override
								public void run() {
									onOpenWithReadPermissions("Failed to create access token from url",
											ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), userData);
								}
							});
						}
					}
					Log.v(TAG, "signIn: requested");
				}
			}

			private void openSessionSignIn(final String[] permissions,
					final Session session) {
				// Only a CREATED or CREATED_TOKEN_LOADED session is opened here. An opening or
				// open session is left alone, and a closed one is only logged.
				switch (session.getState()) {
				case OPENING:
				case OPENED:
				case OPENED_TOKEN_UPDATED:
					Log.d(TAG, "Is opened, do nothing");
					break;
				case CREATED:
				case CREATED_TOKEN_LOADED:
					Log.d(TAG, "Is NOT open: Then openForRead");
					Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
					openRequest.setPermissions(Arrays.asList(permissions));
					session.openForRead(openRequest);
					break;
				case CLOSED:
				case CLOSED_LOGIN_FAILED:
					Log.d(TAG, "Login failed.");
					break;
				default:
					Log.d(TAG, "This shouldn't happen.");
				}
			}
		});

	}

	/**
	 * Clears mReadRequest so that call() reports through onReauthorizeWithPublishPermissions.
	 * Without an open session it first builds one, opening it from a cached token if there is one.
	 * The permissions are stored so call() can verify them once the session reopens.
	 */
	public void reauthorizeForPublish(final String[] permissions, long userData) {
		Log.v(TAG, "reauthorizeForPublish()");
		mRequestUserData = userData;
		mReadRequest = false;
		if (!isSessionValid()) {
			startSession(true);
		}
		mRequestedPublishPermissions = permissions;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(mActivity,Arrays.asList(permissions));
				// A session that is not open refuses new permissions; call() reports that as an error.
				try {
					Session.getActiveSession().requestNewPublishPermissions(reauthRequest);
				} catch (UnsupportedOperationException e) {
					call(Session.getActiveSession(), Session.getActiveSession().getState(), e);
				}
			}
		});
	}

	/**
	 * Every requested permission must appear in the session's list. An empty array gives true when
	 * a session exists, and no session gives false.
	 */
	public boolean hasPermissions(String[] permissions) {
		Log.v(TAG, "hasPermissions()");
		Session session = Session.getActiveSession();
		if (session != null) {
			List<String> currentPermissions = session.getPermissions();
			for (int i = 0; i < permissions.length; i++) {
				if (!currentPermissions.contains(permissions[i])) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Closes the session but keeps its cached token information, unlike signOutClearCache. Both
	 * detach this callback on the UI thread.
	 */
	public void signOut() {
		Log.v(TAG, "signOut()");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					session.close();
					session.removeCallback(FacebookLib.this);
				}
			}
		});
	}

	public void signOutClearCache() {
		Log.v(TAG, "signOutClearCache()");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Session session = Session.getActiveSession();
				if (session != null) {
					session.closeAndClearTokenInformation();
					session.removeCallback(FacebookLib.this);
				}
			}
		});
	}

	/**
	 * Null when no session is active.
	 */
	public String getAccessToken() {
		Log.v(TAG, "getAccessToken()");
		Session session = Session.getActiveSession();
		return session != null ? session.getAccessToken() : null;
	}

	public String getSdkVersion() {
		return Settings.getSdkVersion();
	}

	/**
	 * Implemented in native code. Every on* call goes through poll(), except the already-open case
	 * in signIn.
	 */
	private native void onGraphComplete(int requestId, String response, long userData);

	private native void onGraphError(int requestId, String errorMessage, long userData);

	private native void onDialogComplete(int dialogId, Object[] keys, Object[] values,
			long userData);

	private native void onDialogError(int dialogId, String errorMessage, long userData);

	private native void onDialogCancel(int dialogId, long userData);

	private native void onOpenWithReadPermissions(String errorMessage, int result, long userData);

	private native void onReauthorizeWithPublishPermissions(String errorMessage,
			int error, long userData);

	private native void onRequestUserComplete(String id, String name, String firstName,
			String lastName, String profileUrl, String username, long userData);

	private native void onRequestUserError(String errorMessage, long userData);
}
