/*
 * Publishes the player's media library to a small set of media browser clients through Android's
 * MediaBrowserService and links them to the player service's media session. One live instance is
 * tracked through a static weak reference guarded by instanceLock. connectService registers that
 * instance on the first allowed onGetRoot, and onDestroy clears it and reports the disconnect to
 * the player service. If the player service is not running yet, connectService schedules the idle
 * alarm and sets startPending, which a later onGetRoot from system UI completes. onLoadChildren
 * turns the array from NeutronMP.browseTree into MediaItems, encoding the browse path into each
 * media id, and retries once after a GC if memory runs out.
 */
package com.ralbenex.mp;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.browse.MediaBrowser;
import android.os.Bundle;
import android.os.IBinder;
import android.service.media.MediaBrowserService;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class NeutronMPMediaBrowserService extends MediaBrowserService
{
    /**
     * Every read and write of serviceRef goes through getInstance and setInstance under this lock,
     * so threads see a consistent reference.
     */
    public static Object instanceLock = new Object();

    @TargetApi(21)
    public static NeutronMPMediaBrowserService getInstance()
    {
        synchronized (instanceLock)
        {
            // serviceRef is null before the first setInstance. Afterwards get() can also return
            // null, either because setInstance(null) wrapped null or because the service was
            // collected.
            if (serviceRef == null)
                return null;
            else
                return serviceRef.get();
        }
    }
    
    public static void setInstance(NeutronMPMediaBrowserService service)
    {
        synchronized (instanceLock)
        {
            // The old reference is cleared before it is replaced. setInstance(null) still stores a
            // WeakReference around null, so later callers get null from get() rather than from the
            // null branch.
            if (serviceRef != null)
            {
                serviceRef.clear();
                serviceRef = null;
            }
    
            serviceRef = new WeakReference<NeutronMPMediaBrowserService>(service);
        }
    }
    
    /**
     * Weak, so the static field does not keep a destroyed service alive.
     */
    public static WeakReference<NeutronMPMediaBrowserService> serviceRef;
    
    /**
     * One entry returned by browseTree: either a browsable group or a playable item, with its
     * display strings and an icon file path.
     */
    public class MlibItem
    {
        String  icon;
        String  id;
        String  title;
        String  subtitle;
        boolean group;
    
        /**
         * A group id extends the parent path. Parent "root" with id "7" gives "root;7". A parent
         * that already ends in '|' gets no separator, so "a|" with "7" gives "a|7". parent_id must
         * not be empty, or charAt(-1) throws.
         */
        private String getNewGroupId(StringBuilder sb, String parent_id)
        {
            sb.append(parent_id);
    
            if (parent_id.charAt(parent_id.length() - 1) != '|')
                sb.append(";");
    
            sb.append(id);
            String result = sb.toString();
            return result;
        }
    
        /**
         * An item id puts its own id first and the parent after '!'. For example, id "12" under
         * "root;7" gives "12!root;7".
         */
        private String getNewItemId(StringBuilder sb, String parent_id)
        {
            sb.append(id);
            sb.append("!");
            sb.append(parent_id);
            String result = sb.toString();
            return result;
        }
    
        /**
         * addItems reuses one StringBuilder for every item, so it is emptied here before each id
         * is built.
         */
        public String getNewId(StringBuilder sb, String parent_id)
        {
            sb.setLength(0);
    
            if (group)
                return getNewGroupId(sb, parent_id);
            else
                return getNewItemId(sb, parent_id);
        }
    
        public int getType()
        {
            // Groups can be opened in the browser; every other entry is offered as playable.
            return group ? MediaBrowser.MediaItem.FLAG_BROWSABLE : MediaBrowser.MediaItem.FLAG_PLAYABLE;
        }
    }
    
    /**
     * Set when connectService found no player service. It is cleared when system UI calls
     * onGetRoot and the service is told it was started by the browser. onDestroy also passes it to
     * setBrowserConnected.
     */
    public boolean startPending = false;
    /**
     * Time of the last root or children request. Zero means no request has been served yet (see
     * hasAccessed).
     */
    public long lastAccessTime = 0;
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Only the registered instance reports a disconnect, so destroying a stale instance does
        // not unregister a newer one.
        if (this == getInstance())
        {
            NeutronMPService srv = NeutronMP.getService();
            if (srv != null)
                srv.setBrowserConnected(false, startPending);
    
            setInstance(null);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent)
    {
        if (intent == null)
            return null;
    
        // A binder is returned only for the standard media browser action; any other intent gets
        // null.
        if (MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction()))
            return super.onBind(intent);
        else
            return null;
    }
    
    @Override
    public BrowserRoot onGetRoot(String packageName, int clientUid, Bundle rootHints)
    {
        // Packages not on the allow list get the "root_empty" root, and onLoadChildren answers
        // that root with an empty list.
        if (!isAllowedPackage(packageName, clientUid))
            return new BrowserRoot("root_empty", null);
    
        connectService();
    
        // Only a system UI connection completes a pending start.
        if (startPending && TextUtils.equals(packageName, "com.android.systemui"))
        {
            startPending = false;
            NeutronMPService srv = NeutronMP.getService();
            if (srv != null)
                srv.onStartedByBrowser();
        }
    
        lastAccessTime = NeutronMP.getCurrentTimeMillis();
    
        Bundle bun = new Bundle();
        // Root hint telling clients that search is supported.
        bun.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);
        return new BrowserRoot("root", bun);
    }
    
    @Override
    public void onLoadChildren(final String parentId,
                               final Result<List<MediaBrowser.MediaItem>> result)
    {
        ArrayList<MediaBrowser.MediaItem> list = new ArrayList<MediaBrowser.MediaItem>();
    
        // Every other parent id, including "root", is resolved by browseTree.
        if (!TextUtils.equals("root_empty", parentId))
            loadChildren(parentId, list);
    
        try
        {
            // A failure while sending the result is only logged, so this callback does not throw
            // back into the framework.
            result.sendResult(list);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Fixed allow list of three package names; clientUid is not consulted.
     */
    public final boolean isAllowedPackage(String packageName, int clientUid)
    {
        if (TextUtils.equals(packageName, "com.android.systemui"))
            return true;
    
        if (TextUtils.equals(packageName, "com.google.android.projection.gearhead"))
            return true;
    
        if (TextUtils.equals(packageName, "com.google.android.carassistant"))
            return true;
    
        return false;
    }
    
    /**
     * Registers this instance as the live browser and attaches it to the player service. A repeat
     * call from the already registered instance does nothing.
     */
    public final void connectService()
    {
        if (this == getInstance())
            return;
    
        setInstance(this);
    
        NeutronMPService srv = NeutronMP.getService();
        if (srv == null)
        {
            NeutronMPService.scheduleIdleAlarm(this, false);
            // The service is created on this (main) thread only after this returns, so its start
            // is pending and not waited for here.
            startPending = true;
        }
        else if (!srv.isBrowserAllowed())
        {
            // If the player service refuses the browser, the registration is undone and this
            // service stops before any session is attached.
            setInstance(null);
            stopSelfService();
            return;
        }
    
        // Skipped while the start is only pending, so no session token is set on that path.
        if (srv != null)
        {
            attachSession(srv);
    
            if (NeutronMP.isTelevisionIfSupported(this))
            {
                NeutronMPCore core = srv.getCore();
                if (core != null)
                    core.setUiEnabled(false);
            }
    
            srv.setBrowserConnected(true, false);
        }
    }
    
    /**
     * Polls NeutronMP.getService every 2 ms for up to 5000 ms and returns the service as soon as
     * it appears. It returns null on timeout, or at once if the sleep is interrupted, because the
     * catch falls through to the break.
     */
    public final NeutronMPService waitForService()
    {
        NeutronMPService srv = null;
    
        long wtime = NeutronMP.getCurrentTimeMillis() + 5000;
        while (NeutronMP.getCurrentTimeMillis() < wtime)
        {
            srv = NeutronMP.getService();
            if (srv != null)
                return srv;
    
            try
            {   
                Thread.sleep(2);
                continue;
            }
            catch (InterruptedException e) {}
    
            break;
        }
    
        return srv;
    }
    
    public final void loadChildren(String parentId, ArrayList<MediaBrowser.MediaItem> list)
    {
        if (list == null)
            return;
    
        // Marks access even when browseTree returns nothing.
        lastAccessTime = NeutronMP.getCurrentTimeMillis();
    
        MlibItem[] items = (MlibItem[]) NeutronMP.browseTree(parentId);
        if (items != null)
        {
            // If the items ran out of memory, the partial list is dropped, a GC is requested and
            // the whole array is built once more. Whatever the second pass adds is kept.
            if (!addItems(items, parentId, list))
            {
                list.clear();
                System.gc();
    
                addItems(items, parentId, list);
            }
        }
    }
    
    /**
     * Returns false instead of throwing when an OutOfMemoryError occurs partway through; other
     * errors propagate to the caller.
     */
    public boolean addItems(MlibItem[] items, String parentId, ArrayList<MediaBrowser.MediaItem> list)
    {
        try
        {
            // One builder and one StringBuilder serve all items. buildDescription sets every field
            // it uses on each call, so values do not carry over from the previous item.
            MediaDescription.Builder bld = new MediaDescription.Builder();
            StringBuilder sb = new StringBuilder();
    
            for (MlibItem item : items)
            {
                String id = item.getNewId(sb, parentId);
                addItem(bld, list, id, item);
            }
    
            return true;
        }
        catch (OutOfMemoryError e)
        {
            return false;
        }
    }
    
    public void addItem(MediaDescription.Builder bld, ArrayList<MediaBrowser.MediaItem> list, String id, MlibItem item)
    {
        MediaDescription desc = buildDescription(bld, id, item);
        MediaBrowser.MediaItem mi = new MediaBrowser.MediaItem(desc, item.getType());
        list.add(mi);
    }
    
    public MediaDescription buildDescription(MediaDescription.Builder bld, String id,
                                             MlibItem item)
    {
        bld.setMediaId(id);
        bld.setTitle(item.title);
        
        // An empty subtitle is stored as null, the same as a missing one.
        if (item.subtitle == null || item.subtitle.length() == 0)
            bld.setSubtitle(null);
        else
            bld.setSubtitle(item.subtitle);
    
        // Icons are decoded from a file path. A file that cannot be decoded gives a null bitmap,
        // the same as having no icon.
        if (item.icon == null || item.icon.length() == 0)
            bld.setIconBitmap(null);
        else
            bld.setIconBitmap(BitmapFactory.decodeFile(item.icon));
    
        MediaDescription desc = bld.build();
        return desc;
    }
    
    /**
     * Hands the player service's session token to the framework so browser clients control that
     * session. Any failure is logged and stops this service.
     */
    public void attachSession(NeutronMPService srv)
    {
        try
        {
            if (srv.getMediaSessionHandler() != null)
                setSessionToken(srv.getMediaSessionHandler().getSessionToken());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            stopSelf();
        }
    }
    
    public void stopSelfService()
    {
        this.stopSelf();
    }
    
    public void notifyRootChanged()
    {
        // Tells subscribed clients to reload the top-level list.
        notifyChildrenChanged("root");
    }
    
    public boolean hasAccessed()
    {
        // True once any root or children request has been served.
        return (lastAccessTime != 0);
    }
}
