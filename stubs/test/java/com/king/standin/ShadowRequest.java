/*
 * Host stand-in: Android's HttpURLConnection ignores chunked streaming mode on a GET, which the
 * SDK's Request sets on every connection; the JDK's, which Robolectric runs, then tries to write a
 * GET body and fails. This shadow opens the connection with the SDK's own headers and leaves
 * chunked streaming mode off, so the SDK's requests reach the Graph stand-in as on a device.
 */
package com.king.standin;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowRequest {
  @Implementation
  protected static HttpURLConnection createConnection(URL url) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("User-Agent", ReflectionHelpers.<String>callStaticMethod(Request.class, "getUserAgent"));
    connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
    return connection;
  }
}
