/*
 * Maps filesystem-style paths and content URIs to Storage Access Framework document URIs through a
 * cached list of persisted tree-URI grants, then lists, types, opens, creates, renames and deletes
 * documents through DocumentsContract and ContentResolver. A lazily created singleton holds the
 * shared state: the persisted grants loaded by init, URIs awaiting a picker result, URIs already
 * prompted for after a SecurityException, and a queue of paths waiting for access. requestAccess
 * queues a path and asks the core for a tree URI, and onActivityResult then persists the grant.
 * onPermissionTaken records it and calls processPending, which retries the queue, with the
 * processing flag keeping a second picker from opening while one is outstanding. Plain paths
 * resolve by picking the best matching grant and walking child documents by display name, while
 * content URIs are normalized and rebased onto a granted parent tree.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import com.ralbenex.mp.MediaHelpers.GenericPair;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@TargetApi(21)
public class FileUtil
{
/**
 * Shared singleton created by getInstance; the static helpers reach the grant and queue state
 * through it.
 */
public static FileUtil instance;

/**
 * Column order matters: findChildUri and listChildren read index 0 as the document id and index 1
 * as the display name or MIME type.
 */
public static final String[] NAME_PROJECTION = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
public static final String[] MIME_PROJECTION = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE};

/**
 * Paths waiting for a grant, guarded by locking the list itself; PathEntry equality on path and
 * flag lets requestAccess remove an old copy before adding, keeping one entry per path.
 */
public ArrayList<PathEntry> pendingPaths = new ArrayList<>();
/**
 * True while a tree-URI picker is outstanding; set by requestAccess and cleared by processPending
 * or by a cancelled result.
 */
public boolean processing = false;
/**
 * URIs already prompted for by requestAccessAfterError; cleared when the grant is taken or a
 * result returns OK, so each failing URI prompts at most once until then.
 */
public HashSet<Uri> deniedUris = new HashSet<>();
/**
 * Cached copy of the resolver's persisted grants, scanned in list order by findGrantedUri,
 * findGrantedParent and getGrantedPaths.
 */
public ArrayList<Uri> persistedUris = new ArrayList<>();

/**
 * URIs passed to requestPermission whose result has not come back; onActivityResult falls back to
 * the last one when the result intent carries no data.
 */
public ArrayList<Uri> requestUris = new ArrayList<>();

public static FileUtil getInstance()
{
	if (instance == null)
		instance = new FileUtil();

	return instance;
}

/**
 * Must run before any path resolution so grants persisted in earlier runs are seen.
 */
public void init(Context context)
{
	loadPersistedUris(context);
}

public void loadPersistedUris(Context context)
{
	// Persistable grants start at API 19, so the cached list is left as is on older systems.
	if (!NeutronMP.isApi19OrLater())
		return;

	ContentResolver cr = context.getContentResolver();
	persistedUris.clear();
	for (UriPermission up : cr.getPersistedUriPermissions())
		persistedUris.add(up.getUri());
}

/**
 * Drops the released URI from the cache and reports the entry's path to APPUserFolder with both
 * flags false.
 */
public void onPermissionReleased(NeutronMPService s, PathEntry pe, Uri uri)
{
	String path = pe.path;

	persistedUris.remove(uri);

	NeutronMP.APPUserFolder(path, false, false);
}

/**
 * Clears the denied mark, and for a URI not yet cached records it and reports its decoded URI
 * string to APPUserFolder, the last flag saying whether a dialog is open; queued paths are retried
 * before that dialog is completed.
 */
public void onPermissionTaken(NeutronMPService s, Uri uri)
{
	NeutronMPService.PermissionRequest dialog = s.getPermissionRequest();

	String path = getPathOf(s, uri, false);

	deniedUris.remove(uri);

	if (!persistedUris.contains(uri))
	{
		persistedUris.add(uri);
		NeutronMP.APPUserFolder(path, true, dialog != null);
	}

	processPending(s);

	if (dialog != null)
		dialog.complete();
}

/**
 * The returned data URI is preferred; without it the most recent request is assumed, and removing
 * a null URI from requestUris changes nothing.
 */
public void onActivityResult(int resultCode, Intent resultData)
{
	Uri uri = null;

	if (resultData != null)
		uri = resultData.getData();
	else if (!requestUris.isEmpty())
		uri = requestUris.get(requestUris.size() - 1);

	requestUris.remove(uri);

	if (resultCode != Activity.RESULT_OK)
	{
		NeutronMPService s = NeutronMP.getService();
		if (s == null)
			return;

		// On cancel or failure, processing is cleared so a later requestAccess can open the picker
		// again, and the engine's folder add ends. Pending paths stay queued.
		if (s.getPermissionRequest() != null)
			s.getPermissionRequest().complete();
		setProcessing(false);
		return;
	}

	// On success the denied mark is cleared and the grant persisted, which leads to
	// onPermissionTaken.
	deniedUris.remove(uri);

	if (uri != null)
		takeUriPermission(uri);
}

/**
 * Only non-null URIs are tracked and deduplicated; a null URI is forwarded to the core untracked.
 */
public void requestPermission(NeutronMPService s, Uri uri)
{
	if (uri != null)
	{
		if (requestUris.contains(uri))
			return;

		requestUris.add(uri);
	}

	NeutronMPCore core = s.getCore();

	if (core != null)
		core.requestTreeUri(uri);
}

/**
 * Asks for read and write; if persisting throws, the trace is printed and onPermissionTaken is not
 * reached, so no cached state changes.
 */
public void takeUriPermission(Uri treeUri)
{
	NeutronMPService s = NeutronMP.getService();
	if (s == null)
		return;

	ContentResolver cr = s.getContentResolver();
	try
	{
		cr.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		return;
	}

	getInstance().onPermissionTaken(s, treeUri);
}

/**
 * Releases the grant that covers the entry; when none matches or the release throws, the cache
 * stays unchanged.
 */
public static void releaseUriPermission(NeutronMPService s, PathEntry pe)
{
	GenericPair<Uri, String> pair = getInstance().findGrantedUri(s, pe);
	if (pair == null)
		return;

	try
	{
		s.getContentResolver().releasePersistableUriPermission(pair.first, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		return;
	}

	getInstance().onPermissionReleased(s, pe, pair.first);
}

/**
 * Prompts once per URI on API 26 and later: skipped for non-security errors, for URIs already
 * prompted for and for URIs already granted, and the URI is marked before the request so repeated
 * failures do not reopen the picker.
 */
public final void requestAccessAfterError(NeutronMPService s, Uri uri, Throwable e)
{
	if (!NeutronMP.isApi26OrLater())
		return;

	if (!(e instanceof SecurityException))
		return;

	if (deniedUris.contains(uri))
		return;

	if (persistedUris.contains(uri))
		return;

	deniedUris.add(uri);
	FileUtil.getInstance().requestPermission(s, uri);
}

/**
 * A queued copy is always removed first; a covered path is handled at once and not queued, and
 * when resolved is true (the retry from processPending) an uncovered path is dropped rather than
 * queued again.
 */
public void requestAccess(NeutronMPService s, String path, boolean resolved)
{
	if (path == null || path.isEmpty())
		return;

	PathEntry pe = new PathEntry(path, true);

	synchronized (pendingPaths)
	{
		pendingPaths.remove(pe);

		if (hasAccess(s, pe))
			deleteFile(s, pe);
		else if (!resolved)
		{
			// Without a core no picker can be shown, so the path is not queued.
			if (s.getCore() == null)
				return;

			pendingPaths.add(pe);

			// Only the first queued path opens a picker; later ones wait for processPending.
			if (!processing)
			{
				setProcessing(true);
				requestPermission(s, null);
			}
		}
	}
}

/**
 * Clears the flag, then iterates a snapshot because requestAccess removes entries from
 * pendingPaths during the loop; the loop stops early if processing becomes true again.
 */
public final void processPending(NeutronMPService s)
{
	setProcessing(false);

	ArrayList<PathEntry> entries;

	synchronized (pendingPaths)
	{
		entries = new ArrayList<>(pendingPaths);
	}

	for (PathEntry pe : entries)
	{
		requestAccess(s, pe.path, true);
		if (processing)
			break;
	}
}

public final void setProcessing(boolean b)
{
	processing = b;
}

/**
 * If the tree uri lies below a granted tree uri, returns the granted tree uri
 * with the remaining path segments appended.
 *
 * @param tree tree uri from SAF
 * @return granted uri
 */
public Uri findGrantedParent(Uri tree)
{
	try
	{
		String host = tree.getHost();
		String raw = tree.toString();
		// Skips the scheme, host and the following slash, leaving the raw path such as
		// tree/primary:Music/Album.
		String path = raw.substring(raw.indexOf(host)+host.length()+1);
		String[] segs = path.split("/");

		if (!"tree".equals(segs[0]))
			return tree;

		// Keeps everything up to and including the slash after tree, the prefix each candidate is
		// built on.
		path = raw.substring(0, raw.indexOf("tree")+4+1);

		for (Uri u : persistedUris)
		{
			StringBuilder sb = new StringBuilder();

			for (int i=1; i < segs.length; i++)
			{
				// A slash is added between segments except after one ending in a colon, so
				// primary: followed by Music joins as primary:Music.
				if (i != 1 && !segs[i-1].endsWith(":"))
					sb.append('/');

				sb.append(segs[i]);

				String gen = path + Uri.encode(sb.toString());
				if (gen.equals(u.toString()))
				{
					for (int j= i+1; j < segs.length; j++)
						gen += "/" + Uri.encode(segs[j]);

					return Uri.parse(gen);
				}
			}
		}
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}

	return tree;
}

/**
 * An exact path match (rank 2) beats a prefix match (rank 1); within a rank the first grant in
 * list order wins, and null means no grant covers the path.
 */
public GenericPair<Uri, String> findGrantedUri(Context c, PathEntry pe)
{
	GenericPair<Uri, String> value = null;
	int status = 0; // none

	for (Uri u : persistedUris)
	{
		// pe.resolved chooses whether grants are compared as filesystem paths or as decoded URI
		// strings.
		String tp = getPathOf(c, u, pe.resolved);
		if (tp == null)
			continue;

		if (pe.path.contentEquals(tp))
		{
			if (status < 2)
			{
				status = 2; // equals
				value = GenericPair.of(u, tp);
			}
		}

		else if (pe.path.startsWith(tp))
		{
			if (status < 1)
			{
				status = 1; // includes
				value = GenericPair.of(u, tp);
			}
		}
	}

	return value;
}

/**
 * Paths are decoded URI strings, not filesystem paths.
 */
public List<String> getGrantedPaths(Context c)
{
	List<String> list = new ArrayList<>();
	for (Uri u : persistedUris)
	{
		String tp = getPathOf(c, u, false);
		if (tp == null)
			continue;

		list.add(tp);
	}

	return list;
}

public static boolean hasAccess(Context c, PathEntry pe)
{
	return getInstance().findGrantedUri(c, pe) != null;
}

public static boolean renameFile(Context c, PathEntry pe, String newName)
{
	if (!NeutronMP.isApi21OrLater())
		return false;

	ContentResolver cr = c.getContentResolver();
	if (cr == null)
		return false;

	Uri uri = resolveUri(c, pe, cr).first;
	if (uri == null)
		return false; // no file to rename

	try
	{
		// When renameDocument returns null, the display name column is updated instead, and
		// success means at least one row changed.
		Uri n = DocumentsContract.renameDocument(cr, uri, newName);
		if (n == null)
		{
			ContentValues cv = new ContentValues();
			cv.put(DocumentsContract.Document.COLUMN_DISPLAY_NAME, newName);
			return cr.update(uri, cv, null, null) != 0;
		}

		return true;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		return false; // failed somehow
	}
}

public static boolean deleteFile(Context c, PathEntry pe)
{
	if (!NeutronMP.isApi21OrLater())
		return false;

	ContentResolver cr = c.getContentResolver();
	if (cr == null)
		return false;

	Uri uri = resolveUri(c, pe, cr).first;
	if (uri == null)
		return false; // no file to delete

	try
	{
		// When deleteDocument reports false, a plain resolver delete is tried and counts as
		// success if it removed any row.
		if (!DocumentsContract.deleteDocument(cr, uri))
			return cr.delete(uri, null, null) != 0;

		return true;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		return false; // failed somehow
	}
}

/**
 * The resolved form can be null when the volume is not found; the unresolved form is the decoded
 * URI string.
 */
public static String getPathOf(Context c, Uri u, boolean resolved)
{
	return resolved ? getFullPath(c, u) : Uri.decode(u.toString());
}

/**
 * Returns null when there is no resolver, no matching document or the query fails; a
 * SecurityException may reopen the picker.
 */
public static FileItem[] listFiles(NeutronMPService s, PathEntry pe)
{
	ContentResolver cr = s.getContentResolver();
	if (cr == null)
		return null;

	Uri uri = resolveUri(s, pe, cr).first;
	if (uri == null)
		return null; // no file

	try
	{
		ArrayList<FileItem> list = listChildren(cr, uri);
		return list.toArray(new FileItem[list.size()]);
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		handleSecurityException(s, uri, e);
		return null; // failed somehow
	}
}

public static int getFileType(NeutronMPService s, PathEntry pe)
{
	ContentResolver cr = s.getContentResolver();
	if (cr == null)
		return FileItem.TYPE_NONE;

	Uri uri = resolveUri(s, pe, cr).first;
	if (uri == null)
		return FileItem.TYPE_NONE; // no file

	try
	{
		String type = cr.getType(uri);
		if (type == null)
			return FileItem.TYPE_NONE;

		int rc = FileItem.TYPE_FILE;

		// Only the directory MIME type marks a folder; any other non-null type counts as a file.
		if ("vnd.android.document/directory".equalsIgnoreCase(type))
			rc = FileItem.TYPE_FOLDER;

		if (rc == FileItem.TYPE_FOLDER && s.isAppVisible())
		{
			// listing the folder requests the permission again if access to it was lost
			FileUtil.listFiles(s, pe);
		}

		return rc;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		handleSecurityException(s, uri, e);
		return FileItem.TYPE_NONE; // failed somehow
	}
}

/**
 * Unlike requestAccessAfterError this ignores deniedUris; repeated prompts are limited only by
 * requestUris.
 */
public static void handleSecurityException(NeutronMPService s, Uri uri, Throwable e)
{
	if (s.isAppVisible() && NeutronMP.isApi26OrLater() && e instanceof SecurityException)
		getInstance().requestPermission(s, uri);
}

/**
 * Exceptions propagate to the caller after the cursor is closed; names come from document ids, not
 * display names.
 */
public static ArrayList<FileItem> listChildren(ContentResolver cr, Uri uri)
{
	ArrayList<FileItem> list = new ArrayList<>();
	Cursor c = null;

	try
	{
		String id = DocumentsContract.getDocumentId(uri);
		Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(uri, id);

		c = cr.query(u, MIME_PROJECTION, null, null, null);
		while (c.moveToNext())
		{
			String docId = c.getString(0);

			String mt = c.getString(1);
			Uri baseUri = DocumentsContract.buildDocumentUriUsingTree(uri, docId);
			String name = getChildName(baseUri, id);
			list.add(new FileItem(name, mt.equals("vnd.android.document/directory")));
		}
	}

	finally
	{
		closeQuietly(c);
	}

	return list;
}

/**
 * Returns the document URI and the granted URI it hangs under; either may be null when no grant
 * matches or building fails.
 */
public static GenericPair<Uri, Uri> resolveUri(Context c, PathEntry pe, ContentResolver cr)
{
	Uri doc = null;
	Uri perm = null; // granted uri

	if (pe.path.startsWith("content://"))
	{
		try
		{
			Uri u = normalizeUri(pe);
			if (!isTreeUri(u))
			{
				// document uri -> tree uri
				String failedId = DocumentsContract.getDocumentId(u);
				// A plain document URI is turned into a tree URI on its own id so
				// findGrantedParent can rebase it.
				u = DocumentsContract.buildTreeDocumentUri(u.getAuthority(), failedId);
			}

			Uri tree = getInstance().findGrantedParent(u);

			perm = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
			String rp = getRelativePath(DocumentsContract.getDocumentId(perm), tree);
			if (rp.length() != 0)
				doc = Uri.parse(perm.toString() + Uri.encode(File.separator + rp));

			else
				doc = Uri.parse(perm.toString());
		}

		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	else
	{
		GenericPair<Uri, String> pair = getInstance().findGrantedUri(c, pe);
		if (pair != null)
		{
			doc = findDocumentUri(cr, pair, pe.path);
			perm = pair.first;
		}
	}

	return GenericPair.of(doc, perm);
}

/**
 * Tree id primary:Download/Sub gives Download/Sub; primary: gives only primary after the split, so
 * the separator is returned.
 */
public static String getTreeRootPath(Uri t)
{
	String raw = t.toString();

	raw = Uri.decode(raw);

	raw = raw.substring(raw.indexOf(DocumentsContract.getTreeDocumentId(t)));
	String[] p = raw.split(":");
	if (p.length >= 2 && p[1] != null)
		return p[1]; // Download/...

	return File.separator;
}

/**
 * a.tar.gz gives a.tar here and gz from getExtension; without a dot the name is returned whole and
 * getExtension gives null.
 */
public static String stripExtension(String s)
{
	int p = s.lastIndexOf('.');
	if (p < 0)
		return s;

	return s.substring(0, p);
}

public static String getExtension(String s)
{
	int p = s.lastIndexOf('.');
	return p < 0 ? null : s.substring(p+1);
}

/**
 * Also true for document-under-tree URIs, since only the first segment is checked.
 */
public static boolean isTreeUri(Uri u)
{
	List<String> segs = u.getPathSegments();
	return segs.size() >= 2 && "tree".equals(segs.get(0));
}

/**
 * The path must start with the grant's path; with grant /storage/emulated/0/Music and path
 * /storage/emulated/0/Music/Album/x.mp3, Album then x.mp3 are looked up by name, and a missing
 * part yields null.
 */
public static Uri findDocumentUri(ContentResolver cr, GenericPair<Uri, String> uriPath, String path)
{
	Uri u = DocumentsContract.buildDocumentUriUsingTree(uriPath.first, DocumentsContract.getTreeDocumentId(uriPath.first));
	if (!path.equals(uriPath.second))
	{
		String rel = path.substring(uriPath.second.length() + 1); // relative path to the root element which is granted
		String[] parts = rel.split("\\/");
		for (int i=0; i < parts.length && u != null; i++)
			u = FileUtil.findChildUri(cr, u, parts[i]);
	}

	return u;
}

/**
 * Non-content paths become file URIs directly; a content URI becomes a file URI when its volume is
 * found, else it is returned as parsed.
 */
public static Uri getUri(Context c, String path)
{
	Uri ret = toFileUri(path);
	if (ret == null)
	{
		if (!StorageUris.isContentUri(path))
			return null;

		ret = Uri.parse(path);
		if (ret == null)
			return null;

		path = getFullPath(c, ret);
		if (path != null)
			ret = toFileUri(path);
	}

	return ret;
}

public static Uri toFileUri(String path)
{
	if (path.startsWith("content"))
		return null;

	String[] parts = path.split(File.separator);
	String ret = "file://";

	for (int i=0; i < parts.length; i++)
	{
		if (i != 0)
			ret += File.separator;

		ret += Uri.encode(parts[i]);
	}

	return Uri.parse(ret);
}

/**
 * Primary volume at /storage/emulated/0 with tree root Download gives
 * /storage/emulated/0/Download; a volume root gives the volume path alone.
 */
public static String getFullPath(Context c, Uri tree)
{
	if (tree == null)
		return null;

	String vol = getVolumeId(tree);

	// [vol]:path
	String vp = getVolumePath(c, vol);
	if (vp == null)
		return null;

	String sep = File.separator;
	if (vp.endsWith(sep))
		vp = vp.substring(0, vp.length()-1);

	String path = getTreeRootPath(tree);
	if (path.endsWith(sep))
		path = path.substring(0, path.length()-1);

	if (path.length() <= 0)
		return vp;

	if (path.startsWith(sep))
		return vp + path;

	return vp + sep + path;
}

/**
 * Accepts null; close failures are printed, not thrown.
 */
public static void closeQuietly(AutoCloseable closeable)
{
	try
	{
		if (closeable != null)
			closeable.close();
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}
}

public static ParcelFileDescriptor openFileDescriptor(NeutronMPService s, PathEntry pe, boolean resolved, String mode)
{
	if (!NeutronMP.isApi21OrLater())
		return null;

	ContentResolver cr = s.getContentResolver();
	if (cr == null)
		return null;

	GenericPair<Uri, Uri> pair;

	// Write mode creates a new document in the parent folder; other modes open an existing one.
	if (mode.equals("w"))
		pair = createFile(s, pe, mode, cr);

	else
		pair = FileUtil.resolveUri(s, pe, cr);

	if (pair.first == null)
		return null; // no such file

	try
	{
		ParcelFileDescriptor fd = cr.openFileDescriptor(pair.first, mode);

		return fd;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		// Resolved entries prompt with the document URI; unresolved ones prompt once per grant
		// URI.
		if (resolved)
		{
			handleSecurityException(s, pair.first, e);
		}

		else if (pair.second != null)
		{
			getInstance().requestAccessAfterError(s, pair.second, e);
		}

		return null;
	}
}

public static GenericPair<Uri, Uri> createFile(Context c, PathEntry pe, String mime, ContentResolver cr)
{
	try
	{
		// parent
		int i = pe.path.lastIndexOf("/");
		// A path without a slash makes this substring throw, ending in a pair of nulls.
		String np = pe.path.substring(0, i);

		// with parent
		GenericPair<Uri, Uri> pp = resolveUri(c, new PathEntry(np, pe.resolved), cr);

		return GenericPair.of(DocumentsContract.createDocument(cr, pp.first, "application/octet-stream", pe.path.substring(i+1)), pp.second);
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}

	return GenericPair.of(null, null);
}

public static GenericPair<FileInputStream, File> openFileStream(String path)
{
	FileInputStream file = null;
	File f = null;

	try
	{
		// Content paths leave the File half null; a null descriptor ends in the catch and returns
		// null.
		if (StorageUris.isContentUri(path))
		{
			NeutronMPService s = NeutronMP.getService();

			PathEntry pe = new PathEntry(path, false);
			ParcelFileDescriptor fd = openFileDescriptor(s, pe, false, "r");

			file = new FileInputStream(fd.getFileDescriptor());
		}

		else
		{
			f = new File(path);

			if (f.exists())
				file = new FileInputStream(f);
		}

		if (file == null)
			return null;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
		return null;
	}

	return new GenericPair<>(file, f);
}

/**
 * The caller owns the returned descriptor, since closing the ParcelFileDescriptor after detachFd
 * leaves it open; -1 signals failure.
 */
public static int detachFileDescriptor(NeutronMPService s, PathEntry pe, boolean resolved, String mode)
{
	ParcelFileDescriptor fd = FileUtil.openFileDescriptor(s, pe, resolved, mode);
	if (fd == null)
		return -1;

	try
	{
		int rc = fd.detachFd();
		fd.close();

		return rc;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}

	return -1;
}

public static String getVolumePath(Context c, String vol)
{
	if (Build.VERSION.SDK_INT < 21)
		return null;

	try
	{
		StorageManager sm = (StorageManager)c.getSystemService(c.STORAGE_SERVICE);
		Class<?> sv = Class.forName("android.os.storage.StorageVolume");

		// StorageVolume members are reached by reflection; getPath is looked up only below API 30
		// and the fixed paths are used without it.
		Method getVolumeList = sm.getClass().getMethod("getVolumeList");
		Method getUuid = sv.getMethod("getUuid");
		Method getPath = null;
		if (Build.VERSION.SDK_INT < 30)
		{
			try
			{
				getPath = sv.getMethod("getPath");
			}

			catch (Throwable e)
			{
				getPath = null;
			}
		}

		Method isPrimary = sv.getMethod("isPrimary");
		Object result = getVolumeList.invoke(sm);

		final int length = Array.getLength(result);
		for (int i = 0; i < length; i++)
		{
			Object volume = Array.get(result, i);
			String uuid = (String)getUuid.invoke(volume);
			boolean primary = (boolean)isPrimary.invoke(volume);

			// primary volume?
			if (primary && "primary".equals(vol))
			{
				if (getPath != null)
					return (String)getPath.invoke(volume);
				else
					return "/storage/emulated/0"; // last resort
			}

			// other volumes?
			if (uuid != null && uuid.equals(vol))
			{
				if (getPath != null)
					return (String)getPath.invoke(volume);
				else
					return "/storage/" + vol; // last resort
			}
		}

		// not found.
		return null;
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}

	return null;
}

/**
 * Child id primary:Music/Song.mp3 under primary:Music gives Song.mp3; primary:Song.mp3 under
 * primary: has no slash and loses the parent prefix instead.
 */
public static String getChildName(Uri u, String id)
{
	String docId = u.getLastPathSegment();
	int pos = docId.lastIndexOf('/');
	docId = docId.substring(pos+1); // strip last '/'
	if (docId.startsWith(id))
		docId = docId.substring(id.length()); // remove parent path

	return docId;
}

public static Uri findChildUri(ContentResolver cr, Uri parent, String name)
{
	Cursor c = null;
	Uri result = null;

	try
	{
		String id = DocumentsContract.getDocumentId(parent);
		Uri u = DocumentsContract.buildChildDocumentsUriUsingTree(parent, id);

		c = cr.query(u, NAME_PROJECTION, null, null, null);
		while (c.moveToNext())
		{
			if (!c.getString(1).contentEquals(name))
				continue; // continue search only for specified name

			result = DocumentsContract.buildDocumentUriUsingTree(parent, c.getString(0));
			break;
		}
	}

	catch (Throwable e)
	{
		e.printStackTrace();
	}

	finally
	{
		closeQuietly(c);
	}

	return result;
}

/**
 * Returns the text after the document id and one separator in the decoded URI, or an empty string
 * when nothing follows.
 */
public static String getRelativePath(String docId, Uri uri)
{
	String raw = Uri.decode(uri.toString());
	int pos = raw.indexOf(docId);
	pos += docId.length() + 1;
	if (pos < raw.length())
		raw = raw.substring(pos);
	else
		raw = "";

	return raw;
}

/**
 * Tree id primary:Music yields primary.
 */
public static String getVolumeId(Uri tree)
{
	// treeDocumentId = [volume_id]:...
	String[] p = DocumentsContract.getTreeDocumentId(tree).split(":");
	if (p.length > 0)
		return p[0];

	return null;
}

public static Uri normalizeUri(PathEntry pe)
{
	String path = pe.path;
	int p = path.indexOf("../");
	if (p < 0) // no backward nav
		return Uri.parse(path);

	p = path.lastIndexOf(":", p);
	if (p < 0) // backward nav from device root
		return Uri.parse(path);

	String[] segs = path.substring(p+1).split("/");
	ArrayList<String> res = new ArrayList<>();
	for (String seg : segs)
	{
		if ("..".equals(seg))
		{
			if (res.isEmpty())
				continue; // backward nav from device root, stay

			res.remove(res.size()-1); // remove last level
			continue;
		}

		res.add(seg);
	}

	StringBuilder sb = new StringBuilder(path.substring(0, p+1));
	for (int j=0; j < res.size(); j++)
	{
		if (j != 0)
			sb.append('/');

		sb.append(res.get(j));
	}

	return Uri.parse(sb.toString());
}

public static class FileItem
{
	public static final int TYPE_NONE = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_FOLDER = 2;

	String name;
	boolean directory;

	public FileItem(String name, boolean isDir)
	{
		this.name = name;
		this.directory = isDir;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (!(o instanceof FileItem))
			return false;

		return name.equals(((FileItem)o).name) && directory == ((FileItem)o).directory;
	}

	@Override
	public int hashCode()
	{
		// Setting the low bit from the flag keeps equal items hashing alike.
		return name.hashCode() | (directory ? 1 : 0);
	}
}

/**
 * Used as the queue key in pendingPaths, so equality covers both path and flag.
 */
public static class PathEntry
{
	public String path;
	public boolean resolved; // actual android path, otherwise uri or emulated path

	public PathEntry(String path, boolean resolved)
	{
		this.path = path;
		this.resolved = resolved;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;

		if (!(o instanceof PathEntry))
			return false;

		return path.equals(((PathEntry)o).path) && resolved == ((PathEntry)o).resolved;
	}

	@Override
	public int hashCode()
	{
		return path.hashCode() | (resolved ? 1 : 0);
	}
}
}
