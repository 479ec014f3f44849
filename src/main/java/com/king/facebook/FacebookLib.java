/*
 * Connects a native game layer to the Facebook Android SDK for sign-in, publish permissions,
 * dialogs, Graph requests and the current user's profile. Public methods take an opaque userData
 * value from the caller and use runOnUiThread to drive the SDK. SDK callbacks do not call native
 * code directly; they queue Runnables in mMainThreadCallbacks, and poll() later runs them, so
 * results arrive on whichever thread calls poll. Session changes reach call(), which uses
 * mRequestUserData and mReadRequest, set by signIn or reauthorizeForPublish, to choose the native
 * result. mFacebook is created only in startSession, so dialog and requestWithGraphPath do nothing
 * until a sign-in or reauthorization has started a session.
 */
package com.king.facebook;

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
 * Registers as the SDK session status callback, so call() hears every state change of the session
 * it is attached to, and as a game activity listener, so login and permission screens can return
 * their results.
 */
public class FacebookLib
    implements Session.StatusCallback, GameActivityListener {
  
  private static final String TAG = "FacebookLib";

  private Facebook mFacebook;
  /**
   * Static, so every instance shares one activity, and each constructor overwrites it with the
   * current GameLib context.
   */
  private static GameActivity mActivity;
  // The application ID.
  private String mAppId;
  /**
   * The dialog and request counters are separate and both start at zero, so the first id of each
   * is 1; a dialog and a Graph request can therefore share the same id.
   */
  private int mDialogIdCounter;
  private int mRequestIdCounter;
  private long mFacebookSession;
  /**
   * A concurrent queue because UI and SDK threads add to it while the thread calling poll()
   * removes from it.
   */
  private Queue<Runnable> mMainThreadCallbacks;
  private boolean mFrictionless;
  /**
   * Tells call() which flow is pending: true after signIn, false after reauthorizeForPublish.
   */
  private boolean mReadRequest;
  private String[] mRequestedPublishPermissions;
  /**
   * Zero means no sign-in or reauthorization is waiting. call() ignores state changes while this
   * is zero and sets it back to zero after reporting one result, so each request gets at most one
   * result from call().
   */
  private long mRequestUserData;
  
  /**
   * Registers itself with the activity, so destroy() must be called to unregister and to close the
   * active session.
   */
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
    mActivity.addListener(this);
  }
  
  public void destroy() {
    Log.v(TAG, "destroy()");
    mActivity.removeListener(this);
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
   * Passes login and permission activity results to the active session so the SDK can finish those
   * flows; with no session the result is dropped.
   */
  public void onGameActivityResult(int requestCode, int resultCode, Intent data) {
    Session session = Session.getActiveSession();
    Log.v(TAG, "onActivityResult()");
    if (session != null) {
      session.onActivityResult(mActivity, requestCode, resultCode, data);
    }
  }

  public void onGameActivityIntent(Intent intent) {
      Log.v(TAG, "onGameActivityIntent()");
  }

  /**
   * Replaces the active session with a new one built from mAppId, so setAppId must be called
   * first. The old session's callback is removed so call() only hears from the new session. The
   * single mFacebook object is created once and then rebound to each new session.
   */
  private void startSession(boolean tryToLoadFromCache) {
    Session oldSession = Session.getActiveSession();
    if (oldSession != null) {
      oldSession.removeCallback(this);
    }
    
    Session.Builder builder = new Session.Builder(mActivity);
    Session session = builder.setApplicationId(mAppId).build();
    session.addCallback(this);
    Session.setActiveSession(session);
    // A new session in CREATED_TOKEN_LOADED already holds a cached token, so opening it for read
    // with no request reuses that token without showing a login screen.
    if (tryToLoadFromCache && SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
        session.openForRead(null);
    }
    
    if (mFacebook == null) {
      mFacebook = new Facebook(mAppId);
    }
    mFacebook.setSession(session);
  }
  
  public boolean isSessionValid() {
    Session session = Session.getActiveSession();
    
    if (session != null) {
      return session.isOpened();
    }
    
    return false;
  }
  
  
  /**
   * Native results are normally called only from Runnables that poll() runs. The one exception is
   * signIn, which calls onOpenWithReadPermissions directly on the UI thread when the session is
   * already open.
   */
  private native void onDialogComplete(int dialog, Object[] keys, Object[] values, long userData);
  private native void onDialogError(int dialog, String error, long userData);
  private native void onDialogCancel(int dialog, long userData);
  private native void onGraphComplete(int dialog, String result, long userData);
  private native void onGraphError(int dialog, String error, long userData);
  private native void onReauthorizeWithPublishPermissions(String error, int result, long userData);
  private native void onOpenWithReadPermissions(String error, int result, long userData);
  private native void onRequestUserComplete(
      String id, String name, String firstName, String lastName, String link, String username, long userData);
  private native void onRequestUserError(String error, long userData);
  
  /**
   * Returns the dialog id that the native callbacks will carry, or 0 when mFacebook is null. In
   * that case no dialog opens and no callback follows. paramNames and paramValues are parallel
   * arrays matched by index.
   */
  public int dialog(final String action, String[] paramNames, String[] paramValues, final long userData) {
    Log.v(TAG, "dialog()");
    assert(paramNames.length == paramValues.length);
    int retval = 0;
    if (mFacebook != null) {
      this.mDialogIdCounter++;
      retval = this.mDialogIdCounter;
      final Bundle parameters = new Bundle();
      for (int i = 0, n = paramNames.length; i < n; i++) {
        parameters.putString(paramNames[i], paramValues[i]);
      }
      // Written after the caller's parameters, so any "frictionless" value the caller passes is
      // replaced: with mFrictionless false, a caller's "1" becomes "0".
      if (mFrictionless) {
        parameters.putString("frictionless", "1");
      } else {
        parameters.putString("frictionless", "0");
      }
      // A final copy of the id, so each listener reports the id of its own dialog even if the
      // counter moves on first.
      final int currentId = retval;
      
      mActivity.runOnUiThread(new Runnable() {
        public void run() {
          mFacebook.dialog(mActivity, action, parameters, new Facebook.DialogListener() {
  
            public void onFacebookError(final FacebookError e) {
              mMainThreadCallbacks.add(new Runnable() {
                public void run() {
                  onDialogError(currentId, e.getMessage(), userData);
                }
              });
            }
    
            public void onError(final DialogError e) {
              mMainThreadCallbacks.add(new Runnable() {
                public void run() {
                  onDialogError(currentId, e.getMessage(), userData);
                }
              });
            }
    
            public void onComplete(final Bundle values) {
              mMainThreadCallbacks.add(new Runnable() {
                public void run() {
                  // Turns the result Bundle into parallel key and value arrays in keySet order.
                  // Values are read with getString, so an entry that is not a String reaches
                  // native code as null.
                  int size = values.size();
                  Object[] keys = new Object[size];
                  Object[] tmpVals = new Object[size];
                  int i = 0;
                  for (String key : values.keySet()) {
                    keys[i] = key;
                    tmpVals[i] = values.getString(key);
                    i++;
                  }
                  FacebookLib.this.onDialogComplete(currentId, keys, tmpVals, userData);
                }
              });
            }
    
            public void onCancel() {
              mMainThreadCallbacks.add(new Runnable() {
                public void run() {
                  onDialogCancel(currentId, userData);
                }
              });
            }
          });
        }
      });
    }
    return retval;
  }
  
  /**
   * Returns a request id, or 0 when mFacebook is null. requestMethod must exactly match an
   * HttpMethod constant name, such as "GET" or "POST", because HttpMethod.valueOf is used.
   */
  public int requestWithGraphPath(final String requestMethod, final String path, final String[] graphParamNames, final String[] graphParamValues, final long userData) {
    Log.v(TAG, "requestWithGraphPath()");
    int retval = 0;
    if (mFacebook != null) {
      this.mRequestIdCounter++;
      retval = this.mRequestIdCounter;
      final int currentId = retval;
      mActivity.runOnUiThread(new Runnable() {
        public void run() {
          int numParams = graphParamNames.length;
          Bundle parameters = new Bundle(numParams);
          for (int i = 0; i < numParams; i++) {
            parameters.putString(graphParamNames[i], graphParamValues[i]);
          }
          // Uses whichever session is active when the UI thread runs this, not when the call was
          // made.
          Request request = new Request(
              Session.getActiveSession(),
              path,
              parameters,
              HttpMethod.valueOf(requestMethod),
              new Request.Callback() {

                @Override
                public void onCompleted(final Response response) {
                  mMainThreadCallbacks.add(new Runnable() {
                    public void run() {
                      if(response.getError() != null) {
                        onGraphError(currentId, response.getError().getErrorMessage(), userData);
                      } else {
                        // On success the native side gets the response graph object serialized as
                        // a JSON string.
                        onGraphComplete(currentId, response.getGraphObject().getInnerJSONObject().toString(), userData);
                      }
                    }
                  });
                }
              });
          request.executeAsync();
        }
      });
    }
    return retval;
  }
  
  /**
   * Runs queued callbacks until the queue is empty, including any added while it runs. Native
   * results are delivered only through this method, so it must be called regularly.
   */
  public void poll() {
    while (true) {
      Runnable callback = mMainThreadCallbacks.poll();
      if (callback == null) {
        return;
      }
      Log.v(TAG, "poll, run one callback");
      callback.run();
    }
  }
  
  
  /**
   * Returns no id, so the caller tells results apart only by userData.
   */
  public void requestUser(final long userData) {
    Log.v(TAG, "requestUser");
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        Log.v(TAG, "requestUser Runnable");
        Session session = Session.getActiveSession();
        Request request = Request.newMeRequest(
          session, 
          new Request.GraphUserCallback() {
            @Override
            public void onCompleted(final GraphUser user, final Response response) {
              mMainThreadCallbacks.add(new Runnable() {
               public void run() {
                 FacebookRequestError error = response.getError();
                 
                 // A non-null user wins even if the response also has an error. Missing profile
                 // fields become empty strings, so native code never gets null from this path.
                 if (user != null) {
                  String id = user.getId() != null ? user.getId() : "";
                  String name = user.getName() != null ? user.getName() : "";
                  String firstName = user.getFirstName() != null ? user.getFirstName() : "";
                  String lastName = user.getLastName() != null ? user.getLastName() : "";
                  String link = user.getLink() != null ? user.getLink() : "";
                  String username = user.getUsername() != null ? user.getUsername() : "";
                  onRequestUserComplete(id, name, firstName, lastName, link, username, userData);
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
   * Native code receives the ordinal as an int (OK 0, NO_PERMISSIONS 1, CANCELLED 2, TIMED_OUT 3,
   * UNEXPECTED_ERROR 4), so reordering these constants changes the values native code sees.
   */
  private enum ESessionResult {
    
    SESSION_RESULT_OK,
    SESSION_RESULT_NO_PERMISSIONS,
    SESSION_RESULT_CANCELLED,
    SESSION_RESULT_TIMED_OUT,
    SESSION_RESULT_UNEXPECTED_ERROR,
  }
  
  @Override
  public void call(final Session session, final SessionState state, Exception exception) {
    // Session changes that happen while nothing is pending, such as token refreshes, are ignored.
    if (mRequestUserData != 0) {
      String errorMsg = null;
      
      if (mReadRequest) {
        Log.v(TAG, "signIn, state: " + state);
        if (exception != null) {
          errorMsg = exception.getMessage();
        } else if (state.isOpened()) {
          // The value is copied into a final local because the Runnable runs later in poll(),
          // after the field has been reset to zero.
          final long fRequestUserData = mRequestUserData;
          mMainThreadCallbacks.add(new Runnable() {
            @Override
            public void run() {
              FacebookLib.this.onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
            }
          });
          mRequestUserData = 0;
        } else if (state.isClosed()) {
          // A close without an exception is still reported as a failure, so the pending request
          // does not wait forever.
          errorMsg = "Unknown Facebook error";
        }
      } else {
        Log.v(TAG, "reauthorizeForPublish, state: " + state);
        if (exception != null) {
          errorMsg = exception.getMessage();
        } else if (state.isOpened()
            && (state == SessionState.OPENED_TOKEN_UPDATED || hasPermissions(mRequestedPublishPermissions))) {
          // An opened session after a publish request counts as success only if every requested
          // permission was granted; if even one is missing once the permission screen has updated
          // the token, it is reported as CANCELLED. A session reopened from the cache without them
          // still waits for that screen.
          if (hasPermissions(mRequestedPublishPermissions)) {
            final long fRequestUserData = mRequestUserData;
            mMainThreadCallbacks.add(new Runnable() {
              @Override
              public void run() {
                // A successful reauthorization reports success to both the read and the publish
                // native callbacks, in that order.
                FacebookLib.this.onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
                FacebookLib.this.onReauthorizeWithPublishPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), fRequestUserData);
              }
            });
          } else {
            final long fRequestUserData = mRequestUserData;
            mMainThreadCallbacks.add(new Runnable() {
              @Override
              public void run() {
                FacebookLib.this.onReauthorizeWithPublishPermissions("User canceled login", ESessionResult.SESSION_RESULT_CANCELLED.ordinal(), fRequestUserData);
              }
            });
          }
          mRequestUserData = 0;
        } else if (state.isClosed()) {
          errorMsg = "Unknown Facebook error";
        }
      }

      if (errorMsg != null) {
        final String fErrorMsg = errorMsg;
        // The user data is captured before the reset below, so the queued error goes to the right
        // request.
        final long fRequestUserData = mRequestUserData;
        final boolean fReadRequest = mReadRequest;
        mMainThreadCallbacks.add(new Runnable() {
          @Override
          public void run() {
            if (fReadRequest) {
              Log.v(TAG, "onOpenWithReadPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
              FacebookLib.this.onOpenWithReadPermissions(fErrorMsg, ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), fRequestUserData);
            } else {
              Log.v(TAG, "onReauthorizeWithPublishPermissions(" + fErrorMsg + ", " + fRequestUserData + ")");
              FacebookLib.this.onReauthorizeWithPublishPermissions(fErrorMsg, ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), fRequestUserData);
            }
          }
        });
        mRequestUserData = 0;
      }
    }
  }
  
  /**
   * Splits the query on "&" and each pair on its first "=", then URL-decodes both sides as UTF-8.
   * For example, "a=1&b=x%20y" gives {a=1, b=x y}. A repeated key keeps the last value. A pair
   * without "=" makes substring throw, and so does a URI with no query; accessTokenFromUrl catches
   * both as RuntimeException.
   */
  private Map<String, String> splitQuery(URI uri) throws UnsupportedEncodingException {
    Map<String, String> query_pairs = new LinkedHashMap<String, String>();
    String query = uri.getQuery();
    String[] pairs = query.split("&");
    for (String pair : pairs) {
      int idx = pair.indexOf("=");
      query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
    }
    return query_pairs;
  }
  
  /**
   * Returns null unless the URL has both access_token and expires_in and parses cleanly.
   * expires_in is in seconds: 3600 gives now plus 3,600,000 ms, and 0 gives Long.MAX_VALUE,
   * meaning the token never expires.
   */
  private AccessToken accessTokenFromUrl(String url) {
    AccessToken token = null;
    try {
      Map<String, String> params = splitQuery(new URI(url));
      String accessTokenString = params.get("access_token");
      String expiresStr = params.get("expires_in");
      if (accessTokenString != null && expiresStr != null) {
        Date now = new Date();
        long expiresSeconds = Long.parseLong(expiresStr);
        Date expires = new Date(expiresSeconds == 0
            ? Long.MAX_VALUE : now.getTime() + (1000L * expiresSeconds));
        token = AccessToken
            .createFromExistingAccessToken(accessTokenString, expires, now, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null);
      }
    } catch (RuntimeException ex) {
      // The url carries the access token, so it is kept out of the log
      Log.v(TAG, "Can't get expiration time from url");
    } catch (UnsupportedEncodingException e1) {
      Log.v(TAG, "Can't decode url string");
    } catch (URISyntaxException e1) {
      Log.v(TAG, "Invalid url");
    }
    return token;
  }
  
  /**
   * Records the pending read request before any session work so that call() reports its result. A
   * new session is started without loading a cached token only if the current one is not open.
   */
  public void signIn(final String[] permissions, final String url, final long userData) {
    Log.v(TAG, "signIn");
    mRequestUserData = userData;
    mReadRequest = true;
    if (!isSessionValid()) {
      startSession(false);
    }
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        final Session session = Session.getActiveSession();
        // An already open session is reported as OK at once, on the UI thread, without going
        // through the poll() queue.
        if (session.isOpened()) {
          mRequestUserData = 0;
          onOpenWithReadPermissions(null, ESessionResult.SESSION_RESULT_OK.ordinal(), userData);
        } else {
          if (url == null) {
            openSessionSignIn(permissions, session);
          } else {
            Log.v(TAG, "Open with url");
            AccessToken token = accessTokenFromUrl(url);
            // Opening with a parsed token registers this object as the callback, so call() reports
            // the outcome. If parsing fails, the request ends with UNEXPECTED_ERROR.
            if (token != null) {
              session.open(token, FacebookLib.this);
            } else {
              Log.w(TAG, "Failed to create access token from url");
              mRequestUserData = 0;
              mMainThreadCallbacks.add(new Runnable() {
                public void run() {
                  onOpenWithReadPermissions("Failed to create access token from url", ESessionResult.SESSION_RESULT_UNEXPECTED_ERROR.ordinal(), userData);
                }
              });
            }
          }
          Log.v(TAG, "signIn: requested");
        }
      }

      // Only the CREATED states start a login with the requested read permissions. Closed, opening
      // and opened sessions are only logged, because the state callback handles them or login
      // already failed.
      private void openSessionSignIn(String[] permissions, Session session) {
          final SessionState state = session.getState();
          switch (state) {
              case CLOSED_LOGIN_FAILED: // Stay at start page since user canceled login or it failed
                  Log.d(TAG, "Login failed.");
                  break;
              case CLOSED: // Stay at start page since user canceled login or it failed
                  Log.d(TAG, "Login failed.");
                  break;
              case OPENED: // Session is already opened - just ignore
              case OPENING: // Session is already opening - just ignore
              case OPENED_TOKEN_UPDATED:
                  Log.d(TAG, "Is opened, do nothing");
                  break;
              case CREATED: // Session NOT opened - should open it
              case CREATED_TOKEN_LOADED:
                  Log.d(TAG, "Is NOT open: Then openForRead");

                  Session.OpenRequest openRequest = new Session.OpenRequest(mActivity);
                  openRequest.setPermissions(Arrays.asList(permissions));
                  session.openForRead(openRequest);
                  break;
              default: // Should never reach here
                  Log.d(TAG, "This shouldn't happen.");
                  break;
          }
      }

    });
    
  }
  
  /**
   * Starts a session that may reuse a cached token when none is open. The requested permissions
   * are stored before the UI work so that call() can check that all of them were granted once the
   * session reopens.
   */
  public void reauthorizeForPublish(final String[] permissions, final long userData) {
    Log.v(TAG, "reauthorizeForPublish()");
    mRequestUserData = userData;
    mReadRequest = false;
    if (!isSessionValid()) {
      startSession(true);
    }
    mRequestedPublishPermissions = permissions;
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        Session.NewPermissionsRequest reauthRequest = new Session.NewPermissionsRequest(mActivity, Arrays.asList(permissions));
        Session session = Session.getActiveSession();
        // A session that is not open refuses new permissions; call() reports that as an error.
        try {
          session.requestNewPublishPermissions(reauthRequest);
        } catch (UnsupportedOperationException e) {
          call(session, session.getState(), e);
        }
      }
    });
  }
  
  /**
   * Returns true only if the active session holds every listed permission. An empty array gives
   * true whenever a session exists, and no session gives false.
   */
  public boolean hasPermissions(String[] permissions) {
    Log.v(TAG, "hasPermissions()");
    Session session = Session.getActiveSession();
    if (session != null) {
      List<String> current = session.getPermissions();
      for (String perm : permissions) {
        if (!current.contains(perm)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Closes the session but keeps its cached token, so a later startSession(true) can reopen it
   * without a login. Removing the callback stops call() from hearing further changes from this
   * session.
   */
  public void signOut() {
    Log.v(TAG, "signOut()");
    mActivity.runOnUiThread(new Runnable() {
      public void run() {
        Session session = Session.getActiveSession();
        
        if (session != null) {
          session.close();
          session.removeCallback(FacebookLib.this);
        }
      }
    });
  }
  
  /**
   * Unlike signOut, this also clears the cached token, so the next sign-in needs a full login.
   */
  public void signOutClearCache() {
    Log.v(TAG, "signOutClearCache()");
    mActivity.runOnUiThread(new Runnable() {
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
   * Returns null when no session is active.
   */
  public String getAccessToken() {
    Log.v(TAG, "getAccessToken()");
    String result = null;
    Session session = Session.getActiveSession();
    
    if (session != null) {
      result = session.getAccessToken();
    }
    return result;
  }
  
  public String getSdkVersion() {
    return Settings.getSdkVersion();
  }
}
