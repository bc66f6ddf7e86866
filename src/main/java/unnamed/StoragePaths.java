/*
 * Finds filesystem paths for removable storage, content URIs and intents, and picks app
 * directories, using static helpers that share no state. getStoragePaths first lists mounted,
 * non-emulated removable volumes from the storage manager, reading each path through the hidden
 * getPath() before API 30 or getDirectory() from API 30. If that finds nothing, it builds
 * /storage/<uuid> paths from those volumes' UUIDs instead. resolveDocumentPath matches a document
 * id's volume name against known roots, and getPathFromUri reads the link behind an opened file
 * descriptor; both return null unless the resulting file exists.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.system.Os;
import android.text.TextUtils;

import com.ralbenex.mp.NeutronMP;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class StoragePaths {
    /**
     * Any exception, such as the NullPointerException from a null path, is reported as false
     * rather than thrown.
     */
    public static boolean fileExists(String path) {
        try {
            return new File(path).exists();
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean fileCanRead(String path) {
        try {
            return new File(path).canRead();
        } catch (Throwable e) {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static List<String> getStoragePaths(Context ctx) {
        List<String> result = getMountedRemovablePaths(ctx);
        // The UUID fallback runs only when the direct lookup found no volumes.
        if (result.size() != 0)
            return result;

        // Fall back to guessing mount points from the volume UUIDs
        List<String> uuids = getRemovableVolumeUuids(ctx);
        ListIterator<String> iterator = uuids.listIterator();
        while (iterator.hasNext()) {
            String uuid = iterator.next();
            // For example, a volume with UUID 1234-ABCD yields /storage/1234-ABCD.
            String path = "/storage/" + uuid;
            result.add(path);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static List<String> getMountedRemovablePaths(Context ctx) {
        List<String> result = new ArrayList<>();
        if (!NeutronMP.isApi24OrLater())
            return result;

        StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null)
            return result;

        List<StorageVolume> volumes = sm.getStorageVolumes();
        if (volumes == null)
            return result;

        // Before API 30 the volume path is only reachable through the hidden getPath()
        Method getPath = null;
        if (!NeutronMP.isApi30OrLater()) {
            try {
                getPath = StorageVolume.class.getMethod("getPath");
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            // Below API 30, if the hidden method can't be found there is no way to read volume
            // paths, so the list stays empty.
            if (getPath == null)
                return result;
        }

        ListIterator<StorageVolume> iterator = volumes.listIterator();
        while (iterator.hasNext()) {
            StorageVolume volume = iterator.next();
            // Only physical removable volumes in the mounted state are collected; emulated shared
            // storage is skipped.
            if (!volume.isEmulated() &&
                volume.isRemovable()) {
                if (Environment.MEDIA_MOUNTED.equals(
                    volume.getState())) {
                    try {
                        // getPath is non-null only below API 30, so it and getDirectory are never
                        // both tried for one volume.
                        if (getPath != null) {
                            result.add((String)getPath.invoke(volume));
                        }
                        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            File dir = volume.getDirectory();
                            result.add(dir.getAbsolutePath());
                        }
                    }
                    catch (Throwable e) {
                        // A failure on one volume is logged and that volume skipped, so the others
                        // are still collected.
                        e.printStackTrace();
                    }
                }
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static List<String> getRemovableVolumeUuids(Context ctx) {
        List<String> result = new ArrayList<>();
        if (!NeutronMP.isApi24OrLater())
            return result;

        StorageManager sm = (StorageManager)ctx.getSystemService(Context.STORAGE_SERVICE);
        if (sm == null)
            return result;

        List<StorageVolume> volumes = sm.getStorageVolumes();
        if (volumes == null)
            return result;

        ListIterator<StorageVolume> iterator = volumes.listIterator();
        while (iterator.hasNext()) {
            StorageVolume volume = iterator.next();
            if (!volume.isEmulated() &&
                volume.isRemovable()) {
                // Uses the same filters as getMountedRemovablePaths, so both describe the same set
                // of volumes.
                if (Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                    String uuid = volume.getUuid();
                    result.add(uuid);
                }
            }
        }

        return result;
    }

    /**
     * The uuids entry equal to primaryUuid is compared under the name primary, and every other
     * entry by its last path component. For example, id ABCD-1234:Music/a.mp3 with uuids
     * [/storage/emulated/0, /storage/ABCD-1234] and primary /storage/emulated/0 skips the first
     * entry and yields /storage/ABCD-1234/Music/a.mp3.
     */
    public static String resolveDocumentPath(Uri uri, String primaryUuid, List<String> uuids) {
        String path = uri.getLastPathSegment();
        if (path == null)
            return null;

        // Document ids look like "<volume>:<relative path>"
        String[] parts = path.split(":");
        // Ids such as primary: (the trailing empty string is dropped) or ones whose relative part
        // contains another colon don't split into exactly two parts and are rejected.
        if (parts.length != 2)
            return null;

        ListIterator<String> iterator = uuids.listIterator();
        while (iterator.hasNext()) {
            String curr = iterator.next();
            String uuid = curr.equals(primaryUuid) ? "primary" : curr;
            String all[] = uuid.split(File.separator);
            // An entry made only of separators splits to an empty array and is skipped.
            if (all == null || all.length == 0) {
                continue;
            }
            if (all[all.length - 1].equals(parts[0])) {
                // The first matching root wins; if that file is absent, null is returned without
                // trying later roots.
                path = curr + File.separator + parts[1];
                if (!fileExists(path))
                    return null;

                return path;
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String getPathFromUri(Context ctx, Uri uri) {
        // Opens the URI read-only and resolves /proc/self/fd/<n>, the kernel's link for that
        // descriptor, to the file behind it; try-with-resources closes the descriptor afterward.
        try (ParcelFileDescriptor pfd = ctx.getContentResolver().openFileDescriptor(uri, "r")) {
            String path = "/proc/self/fd/" + pfd.getFd();
            path = Os.readlink(new File(path).getAbsolutePath());
            // Links that aren't absolute paths, such as pipe or socket links, can't be used as
            // files.
            if (TextUtils.isEmpty(path) || path.charAt(0) != '/')
                return null;

            if (path.startsWith("/proc/") || path.startsWith("/fd/"))
                return null;

            // Map the raw mount point to its public /storage location
            if (path.startsWith("/mnt/media_rw/"))
                path = "/storage/" + path.substring("/mnt/media_rw/".length());

            // For example, /mnt/media_rw/ABCD-1234/a.mp3 has become /storage/ABCD-1234/a.mp3
            // above, and is returned only if it exists there.
            if (!fileExists(path))
                return null;

            return path;
        }
        catch (Throwable e) {
            // Any failure, including a null descriptor from the resolver or a readlink error,
            // gives null.
            return null;
        }
    }

    /**
     * A file URI yields its decoded path, while any other URI, including one with no scheme, is
     * returned as its full string form.
     */
    public static String getPathFromIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null)
            return null;

        String scheme = uri.getScheme();
        if (scheme != null && scheme.equalsIgnoreCase("file")) {
            return uri.getPath();
        } else {
            String path = uri.toString();
            return path;
        }
    }

    /**
     * Prefers the external storage directory when it is a readable, writable directory, and
     * otherwise falls back to the app's private files directory.
     */
    public static File getPublicDirectory(Context ctx) {
        File result = null;
        File dir = null;

        try {
            dir = Environment.getExternalStorageDirectory();
            if (StoragePaths.isWritableDirectory(dir))
                result = dir;
        }
        catch (Throwable e) {
            e.printStackTrace();
            // If the check throws, the external directory is kept without verification when it was
            // already obtained.
            result = dir;
        }

        if (result == null)
            result = StoragePaths.getFilesDirectory(ctx);

        if (result != null) {
            String path = result.getAbsolutePath();
            String message = "public dir: " + path;
        }

        return result;
    }

    public static File getCacheDirectory(Context ctx) {
        File dir = ctx.getCacheDir();
        return dir;
    }

    public static File getFilesDirectory(Context ctx) {
        File dir = ctx.getFilesDir();
        return dir;
    }

    /**
     * Null, non-directories and unreadable directories are all rejected.
     */
    public static boolean isReadableDirectory(File dir) {
        if (dir == null)
            return false;

        if (!dir.isDirectory())
            return false;

        if (!dir.canRead())
            return false;

        return true;
    }

    /**
     * Adds a write check on top of isReadableDirectory, so null is also rejected here.
     */
    public static boolean isWritableDirectory(File dir) {
        if (!isReadableDirectory(dir))
            return false;

        if (!dir.canWrite())
            return false;

        return true;
    }
}
