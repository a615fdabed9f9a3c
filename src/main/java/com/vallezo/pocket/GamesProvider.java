/*
 * Serves the library's files, read only, under content://com.vallezo.pocket.games/SYSTEM/FILE, the
 * URI that play() hands PPSSPP with a read grant. SYSTEM and FILE must match the system and the
 * file name of an entry's path in games.json; any other URI is not found.
 */
package com.vallezo.pocket;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each openFile call reads games.json again, so entries added to the library are served without
 * restarting the provider, and no state is kept between calls.
 */
public class GamesProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        // Nothing is loaded here. All lookup work happens in openFile.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        JSONArray games;
        try {
            // A read or parse failure is rethrown as FileNotFoundException, the only checked
            // exception openFile may throw.
            games = HomeActivity.readGames(getContext());
        } catch (Exception ex) {
            throw new FileNotFoundException("Could not open the library: " + ex);
        }
        // The size test is in the loop condition, so a URI with one or three segments skips the
        // loop and falls through to not found.
        for (int i = 0; segments.size() == 2 && i < games.length(); i++) {
            JSONObject game = games.optJSONObject(i);
            // Array items that are not objects are skipped instead of failing the whole lookup.
            if (game == null) continue;
            File file = new File(game.optString("path"));
            // Only the file's name is compared, not its directory. The first entry that matches
            // wins, and the requested mode is ignored.
            if (segments.get(0).equals(game.optString("system"))
                    && segments.get(1).equals(file.getName())) {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // Every query, type, insert, delete and update call returns null or 0, so the provider has
        // no rows and changes nothing.
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
