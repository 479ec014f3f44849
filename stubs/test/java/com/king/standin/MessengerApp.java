/*
 * Stand-in for the Messenger app, which is another app and can't be had here: installs its package
 * under Robolectric, signed, with the content provider that answers the protocol versions it
 * supports. Used by the tests and the example.
 */
package com.king.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

public final class MessengerApp {
  public static final String PACKAGE = "com.facebook.orca";
  private static int[] sVersions = new int[0];

  private MessengerApp() {}

  public static void install(Context context, int... protocolVersions) {
    sVersions = protocolVersions;
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    info.signatures = new Signature[] {new Signature("0123456789abcdef")};
    shadowOf(context.getPackageManager()).installPackage(info);
    Robolectric.setupContentProvider(VersionsProvider.class, PACKAGE + ".provider.MessengerPlatformProvider");
  }

  /** Answers one row per supported protocol version in the column "version". */
  public static class VersionsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
      MatrixCursor cursor = new MatrixCursor(new String[] {"version"});
      for (int version : sVersions) {
        cursor.addRow(new Object[] {version});
      }
      return cursor;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }
}
