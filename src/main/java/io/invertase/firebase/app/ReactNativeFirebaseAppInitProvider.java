/*
 * Acts only as a startup hook: Android creates a registered provider when the app process starts,
 * and onCreate stores the application context in the static l7_2.a unless that field is already
 * set. Every query, getType, insert, delete and update call returns null or zero, so the provider
 * serves no data.
 */
package io.invertase.firebase.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.internal.mlkit_vision_barcode.l7_2;

public class ReactNativeFirebaseAppInitProvider extends ContentProvider {
    @Override
    public final boolean onCreate() {
        if (l7_2.a == null) {
            Context appcontext = getContext();
            if (appcontext != null) {
                // Falls back to the provider's own context when there is no application context;
                // if getContext is null, null is stored and the log line still runs.
                if (appcontext.getApplicationContext() != null) {
                    appcontext = appcontext.getApplicationContext();
                }
            }
            Log.d("ReactNativeFirebaseApp", "received application context.");
            l7_2.a = appcontext;
        }
        return false;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public final String getType(Uri uri) {
        return null;
    }

    @Override
    public final Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return 0;
    }
}
