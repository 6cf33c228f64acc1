/*
 * Turns a URI picked by the user into a filesystem path. A file: URI gives its own path. Any other
 * URI is queried for its display name, then copied under that name into the app cache, and the
 * copy's path is returned. If the copy cannot be made, null is returned.
 */
package com.jalnoMex.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Путь к выбранному файлу: файл по ссылке content:// копируется в кэш приложения
 */
public class ChooserFilePath {

    // путь к файлу или null, если файл не прочитать
    public static String getPath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is the fallback name when the provider gives no display name or
        // the query throws.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.e("ChooserFilePath", uri.toString(), e);
        }
        // Only the final name component is kept, so a display name such as "a/b.pdf" lands as
        // b.pdf directly in the cache. Because of REPLACE_EXISTING, two picks with the same name
        // overwrite each other.
        File copy = new File(context.getCacheDir(), new File(String.valueOf(name)).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return copy.getPath();
        } catch (IOException | RuntimeException e) {
            Log.e("ChooserFilePath", uri.toString(), e);
            return null;
        }
    }
}
