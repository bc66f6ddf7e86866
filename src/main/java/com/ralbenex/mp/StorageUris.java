package com.ralbenex.mp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUris
{

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean addFileIfMissing(NeutronMPService service, Uri uri)
    {
        // The lookup uses the decoded URI string. A true result means a permission request was
        // just made; false means a granted URI already covers it.
        if (FileUtil.getInstance().findGrantedUri(service, new FileUtil.PathEntry(Uri.decode(uri.toString()), false)) == null)
        {
            FileUtil.getInstance().requestPermission(service, uri);
            return true;
        }

        return false;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    // Builds the external storage tree URI and the document (or tree) URI for a file system path
    public static Uri[] buildSafUris(Context context, String path, boolean make_dir)
    {
        // Returns null before KitKat.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return null;

        Uri[] urls = new Uri[2];

        // Because of the leading slash, segment 0 is empty, segment 1 is the storage root and
        // segment 2 is "emulated" or a volume id. For example, "/storage/emulated/0/Music/a.mp3"
        // splits into 6 segments; the loop appends only "Music", giving bucket "primary%3AMusic".
        String[] path_segs = path.split(File.separator);
        String childName = path.substring(path.lastIndexOf(File.separator) + 1);
        StringBuilder composedDocId = new StringBuilder();
        boolean isPrimary = "emulated".equals(path_segs[2]);
        if (path_segs.length > 4)
        {
            if (!isPrimary) composedDocId.append(path_segs[3]);
            for (int i = 4; i < path_segs.length - 1; ++i)
            {
                if (composedDocId.length() > 0) composedDocId.append("%2F");
                composedDocId.append(path_segs[i]);
            }
        }

        // %3A and %2F are the percent-encoded ':' and '/' of a document id. They go in through
        // encodedPath, so they stay encoded in the URI.
        String bucket = (isPrimary ? "primary" : path_segs[2]) + "%3A" + composedDocId;

        Uri.Builder uriTreeBuilder = new Uri.Builder();
        uriTreeBuilder.scheme("content").authority("com.android.externalstorage.documents")
                      .encodedPath("/tree/" + bucket);
        Uri uriTree = uriTreeBuilder.build();
        urls[0] = uriTree;

        String docId = bucket;
        Uri.Builder uriDocumentBuilder = new Uri.Builder();
        uriDocumentBuilder.scheme("content").authority("com.android.externalstorage.documents");
        // A separator is added only when a parent folder part exists. For the 6-segment example
        // this gives document id "primary%3AMusic%2Fa.mp3".
        if (path_segs.length > (isPrimary ? 5 : 4)) docId += "%2F";

        // make_dir switches the second URI from /document/ to /tree/, so it names a directory
        // tree.
        uriDocumentBuilder.encodedPath((!make_dir ? "/document/" : "/tree/") + docId + childName);
        Uri uriDocument = uriDocumentBuilder.build();
        urls[1] = uriDocument;

        return urls;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static ArrayList<Uri> getMusicTreeUris(NeutronMPService service)
    {
        ArrayList<Uri> uris = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return uris;

        File[] files = service.getExternalFilesDirs(Environment.DIRECTORY_MUSIC);
        for (File file : files)
        {
            // getExternalFilesDirs returns null entries for volumes that are not available.
            if (file == null) continue;

            String path = file.getAbsolutePath();
            // The part before "/Android" is the volume root. For example,
            // "/storage/emulated/0/Android/data/…/Music" becomes "/storage/emulated/0/Music",
            // whose tree URI ends in "/tree/primary%3AMusic".
            int indx = path.indexOf("/Android");
            if (indx < 0) continue;

            String uripath = path.substring(0, indx) + "/Music";
            Uri[] urls = buildSafUris(service, uripath, true);
            uris.add(urls[1]);
        }

        return uris;
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isContentUri(String path)
    {
        return path.startsWith("content://");
    }

    public static String toAfsPath(Uri uri)
    {
        return "afs://" + Uri.decode(uri.toString());
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isScopedStorageRequired(Context context)
    {
        // Both the app's target SDK and the running device must be at API 30 or later.
        return context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R && NeutronMP.isApi30OrLater();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////

}
