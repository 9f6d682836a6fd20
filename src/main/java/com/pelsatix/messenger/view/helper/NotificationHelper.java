/*
 * Creates the app's notification channels, and copies eight bundled sounds into shared storage so
 * they can be chosen as notification sounds, or removes them again. Install and removal both split
 * on API level. From Android 10 they use MediaStore audio rows under the Notifications relative
 * path. Below that they use plain files in the external storage Notifications folder, plus a media
 * scanner broadcast. The same eight display names appear in the installer, in both removal paths
 * and in the MediaStore query, so renaming one means changing every list. createChannels plays its
 * sounds straight from raw resources and does not depend on the copies.
 */
package com.pelsatix.messenger.view.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.pelsatix.messenger.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NotificationHelper {

    private NotificationHelper() {
    }

    public static void createChannels(Context context) {

        // Channels exist only from API 26, so on older versions this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create android channel
            String channelId = context.getString(R.string.channel_id);
            String channelName = context.getString(R.string.title_notification);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            // The URI is built from the android.resource scheme, the package name and the raw
            // resource ID. The channel therefore plays the bundled file directly, and no audio
            // attributes are given.
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.pelsatix), null);
            notificationManager.createNotificationChannel(notificationChannel);

            // The same variables are reused for the second channel, which differs only in its ID,
            // its title resource and its siren sound.
            channelId = context.getString(R.string.channel_safety_id);
            channelName = context.getString(R.string.title_safety_confirmation_list);
            notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + R.raw.siren), null);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * Queries primary external audio for rows whose display name is one of the eight installed
     * names and deletes each by its ID URI. Rows with any other name are left alone.
     */
    private static void deleteMediaStoreSounds(Context context){
        ContentResolver resolver = context.getContentResolver();
        // The names are written into the selection itself rather than bound as arguments. They
        // must match the display names used by installNotificationSounds exactly.
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " IN ('LM - Default.mp3', 'LM - Bell.mp3', 'LM - Natural.mp3', 'LM - Piano.mp3', 'LM - Reflection.mp3', 'LM - Warning.mp3', 'LM - Siren.mp3', 'LM - Vibration.mp3')";
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME};
        Uri external = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

        Cursor cur = resolver.query(external, projection, selection, null, null);
        // When nothing matches, the loop is skipped and the cursor is only closed.
        if(cur.getCount()>0) {
            int idCol = cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int displayNameCol = cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            while (cur.moveToNext()) {
                Long id = cur.getLong(idCol);
                String displayName = cur.getString(displayNameCol);
                Uri toDelete = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),id.toString());
                if (toDelete != null) {
                    resolver.delete(toDelete, null, null);
                    //delete the file from the media folder
                    String notificationsPath = toDelete.getPath();
                    File file = new File(notificationsPath + displayName);
                    file.delete();
                }
            }
        }
        cur.close();
    }
    /**
     * Removes the sounds the same way the installer wrote them on this API level: MediaStore rows
     * from Android 10, plain files before.
     */
    public static void removeNotificationSounds(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android 10 or later
            deleteMediaStoreSounds(context);

        } else {
            String filepath = Environment.getExternalStorageDirectory().getPath() + "/Notifications/";
            File root = new File(filepath);

            // If the folder is absent there is nothing to delete, and MediaStore is not touched.
            if (root.exists()) {

                deleteSoundFile(context, filepath, "LM - Default.mp3");

                deleteSoundFile(context, filepath, "LM - Bell.mp3");

                deleteSoundFile(context, filepath, "LM - Natural.mp3");

                deleteSoundFile(context, filepath, "LM - Piano.mp3");

                deleteSoundFile(context, filepath, "LM - Reflection.mp3");

                deleteSoundFile(context, filepath, "LM - Warning.mp3");

                deleteSoundFile(context, filepath, "LM - Siren.mp3");

                deleteSoundFile(context, filepath, "LM - Vibration.mp3");
            }
        }
    }

    /**
     * Returns true only when all eight sounds are written. The first failure returns false at
     * once, and any sounds written before it stay in place. Each raw resource stream is opened
     * here and handed to the writer, whose copy block closes it.
     */
    public static boolean installNotificationSounds(Context context) {

        // Each MediaStore write updates an existing notification row that has the same display
        // name, or inserts one. Running the install twice therefore reuses rows instead of adding
        // duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //Android 10 or later uses MediaStore to save sounds in a directory of Notifications
            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.pelsatix),  "LM - Default.mp3")) {
                return false;
            }
            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.churchbell), "LM - Bell.mp3")) {
                return false;
            }
            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.natural), "LM - Natural.mp3")) {
                return false;
            }
            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.piano), "LM - Piano.mp3")) {
                return false;
            }

            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.reflection), "LM - Reflection.mp3")) {
                return false;
            }

            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.warning), "LM - Warning.mp3")) {
                return false;
            }

            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.siren), "LM - Siren.mp3")) {
                return false;
            }

            if (!writeMediaStoreSound(context, context.getResources().openRawResource(R.raw.vibration), "LM - Vibration.mp3")) {
                return false;
            }

        } else {

            String filepath = Environment.getExternalStorageDirectory().getPath() + "/Notifications/";

            File root = new File(filepath);
            // Below Android 10 the folder is created first if missing. A failed mkdir returns
            // false before any file is written. mkdir creates only the last path segment, so the
            // external storage root must already exist.
            if (!root.exists()) {

                if (!root.mkdir()) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.pelsatix), "LM - Default.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.churchbell), "LM - Bell.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.natural), "LM - Natural.mp3")) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.piano), "LM - Piano.mp3")) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.reflection), "LM - Reflection.mp3")) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.warning), "LM - Warning.mp3")) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.siren), "LM - Siren.mp3")) {
                    return false;
                }

                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.vibration), "LM - Vibration.mp3")) {
                    return false;
                }

            } else {

                // When the folder already exists, the same eight files are written again.
                // FileOutputStream truncates each existing file before the copy.
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.pelsatix), "LM - Default.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.churchbell), "LM - Bell.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.natural), "LM - Natural.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.piano), "LM - Piano.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.reflection), "LM - Reflection.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.warning), "LM - Warning.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.siren), "LM - Siren.mp3")) {
                    return false;
                }
                if (!writeFileSound(context, filepath, context.getResources().openRawResource(R.raw.vibration), "LM - Vibration.mp3")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies the stream into filepath plus filename in chunks of 10240 bytes. It then asks the
     * media scanner to index the file so it can appear among the selectable sounds. Any
     * IOException prints its trace and gives false.
     */
    private static boolean writeFileSound(Context context, String filepath, InputStream inputStream, String filename) {
        int read;
        byte[] buffers = new byte[10240];
        try {
            File outFile = new File(filepath + filename);
            // createNewFile returns false when the file already exists. That result is ignored,
            // because the output stream below rewrites the file either way.
            outFile.createNewFile();
            try (InputStream in = inputStream;
                 FileOutputStream outputStream = new FileOutputStream(filepath + File.separator + filename)) {
                // read returns -1 only at the end of the stream, which ends the loop.
                while ((read = in.read(buffers)) >= 0) {
                    outputStream.write(buffers, 0, read);
                }
            }

            //add the file to the media MediaStore so that it's
            //available in the settings to choose as the notification sound
            Uri newuri=Uri.fromFile(outFile);
            // The scan request carries a file: URI pointing at the written file.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newuri));
            return true;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Writes one sound through MediaStore. It finds or creates a notification audio row with
     * IS_PENDING set, streams the bytes into that row, then clears IS_PENDING. Returns false when
     * no row URI is available or the copy throws.
     */
    private static boolean writeMediaStoreSound(Context context, InputStream inputStream, String filename) {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.IS_NOTIFICATION};
        // The display name is bound through selectionArgs. Only rows already flagged as
        // notifications count, so an ordinary audio file with the same name leads to a new insert.
        String selection = MediaStore.Audio.Media.DISPLAY_NAME + " =? AND " + MediaStore.Audio.Media.IS_NOTIFICATION + "= 1";
        String[] selectionArgs = new String[]{filename};
        String sortOrder = null;
        Uri external = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Cursor cur = resolver.query(external, projection, selection, selectionArgs, sortOrder);

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, 1);
        values.put(MediaStore.Audio.Media.RELATIVE_PATH, "Notifications");
        // IS_PENDING set to 1 keeps the item hidden from other apps while its bytes are being
        // written.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);

        Uri newToSaveUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri toSaveuri = null;
        // Only the first matching row is reused, and the update marks it pending again before it
        // is overwritten.
        if (cur.getCount() > 0) {
            int idCol = cur.getColumnIndexOrThrow((MediaStore.Audio.Media._ID));

                cur.moveToFirst();
                Long id = cur.getLong(idCol);
                toSaveuri = Uri.withAppendedPath(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id.toString());

            resolver.update(toSaveuri, values,null, null);
        } else {
            // insert may return null. That skips the copy, and the method returns false.
            toSaveuri = resolver.insert(newToSaveUri, values);
        }
        cur.close();
        if (toSaveuri != null) {
            byte[] buffers = new byte[10240];

            // The resource stream, the descriptor and the output stream are all closed in reverse
            // order before IS_PENDING is cleared.
            try (InputStream in = inputStream;
                 ParcelFileDescriptor pfd = resolver.openFileDescriptor(toSaveuri, "w", null);
                 FileOutputStream outputStream = new FileOutputStream(pfd.getFileDescriptor())) {

                int read;
                while ((read = in.read(buffers)) >= 0) {
                    outputStream.write(buffers, 0, read);

                }

                outputStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // When the copy fails, the row keeps IS_PENDING set and false is returned.
                return false;
            }

            // values is cleared so that this update changes only IS_PENDING and does not rewrite
            // the name, type or path.
            values.clear();
            values.put(MediaStore.Audio.Media.IS_PENDING, 0);
            context.getContentResolver().update(toSaveuri, values, null, null);
            return true;
        }
        return false;
    }

    /**
     * Deletes the MediaStore row whose DATA column equals the full path, then the file itself.
     * Both results are ignored, so a missing row or file is simply skipped.
     */
    private static void deleteSoundFile(Context context, String filepath, String filename){

        Uri uriOfFile = MediaStore.Audio.Media.getContentUriForPath(filepath + filename);
        context.getContentResolver().delete(uriOfFile, MediaStore.MediaColumns.DATA + "=?",
                new String[] { filepath + filename });
        File file = new File(filepath + filename);
        file.delete();
    }
}
