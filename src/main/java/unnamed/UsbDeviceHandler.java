/*
 * Tracks USB audio devices and opens them when the player core asks. attachService registers a
 * permission receiver and an attach/detach receiver on the service, and posts each audio device
 * already present as attached; later attach and detach broadcasts for audio devices are posted the
 * same way. requestDevice sets awaitingRequest and looks up the device, asking for permission if
 * needed. Opening or rejecting then reports a file descriptor, or -1, to the core with action 36
 * and clears the flag. Opened connections stay in a lock-guarded list until closeConnection closes
 * one by descriptor.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.ralbenex.mp.NeutronMP;
import com.ralbenex.mp.NeutronMPService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

@TargetApi(12)
public class UsbDeviceHandler
{
    public boolean running = false;
    /**
     * Set by requestDevice and cleared once a device is opened or rejected; permission results
     * that arrive while it is false are ignored.
     */
    public boolean awaitingRequest = false;
    public BroadcastReceiver permissionReceiver = null;
    public WeakReference<NeutronMPService> serviceRef = null;
    public BroadcastReceiver attachReceiver = null;
    /**
     * Connections whose descriptors were given to the core; read and changed only inside
     * synchronized(connections).
     */
    public ArrayList<UsbDeviceConnection> connections = new ArrayList<UsbDeviceConnection>();

    public UsbDeviceHandler()
    {
        // The USB host classes used here exist only from API 12, so construction fails earlier.
        if(!NeutronMP.isApi12OrLater())
            throw new UnsupportedOperationException();
    }

    /**
     * Vendor id goes above bit 16 and the 16-bit product id below it: vendor 0x1234 with product
     * 0x5678 gives 0x12345678.
     */
    public static long deviceId(final UsbDevice device)
    {
        return (((long)device.getVendorId() << 16) | device.getProductId());
    }

    /**
     * Needs an attached service. Without try_open and without permission, it only asks for
     * permission and returns null, and the answer arrives later as the permission broadcast. With
     * try_open it calls openDevice directly, which may return null.
     */
    public final UsbDeviceConnection openConnection(final UsbDevice device, final boolean try_open)
    {
        if(null == device)
            return null;

        final UsbManager manager =
                (UsbManager)serviceRef.get().getSystemService(Context.USB_SERVICE);

        if(null == manager)
            return null;

        if(!try_open && !manager.hasPermission(device))
        {
            // requesting permission will always return null
            manager.requestPermission(device, permissionIntent());
            return null;
        }

        final UsbDeviceConnection connection = manager.openDevice(device);

        if(null == connection)
            return null;

        return connection;
    }

    /**
     * Closes and removes the first connection whose descriptor equals fd; an unknown fd does
     * nothing. Returning right after the removal keeps the iterator from advancing over a changed
     * list.
     */
    public void closeConnection(final int fd)
    {
        UsbDeviceConnection connection;

        synchronized(connections)
        {
            Iterator<UsbDeviceConnection> iter = connections.iterator();

            while(iter.hasNext())
            {
                connection = iter.next();

                if(connection.getFileDescriptor() == fd)
                {
                    connection.close();
                    connections.remove(connection);
                    return;
                }
            }
        }
    }

    /**
     * Carries the same action the permission receiver filters on, so UsbManager's reply reaches
     * that receiver.
     */
    public final PendingIntent permissionIntent()
    {
        return NeutronMP.getBroadcastPendingIntent(serviceRef.get().getApplicationContext(),
            new Intent("com.ralbenex.mp.USB_PERMISSION"));
    }

    /**
     * True as soon as one interface has the audio class with subclass 2; a device with only
     * control or other interfaces gives false.
     */
    public final boolean isAudioDevice(final UsbDevice usbDev)
    {
        if(null == usbDev)
            return false;

        UsbInterface usbIf;

        final int count = usbDev.getInterfaceCount();
        for(int i = 0; i < count; ++i)
        {
            usbIf = usbDev.getInterface(i);

            if(null == usbIf)
                continue;
            // subclass 2: audio streaming
            else if(UsbConstants.USB_CLASS_AUDIO != usbIf.getInterfaceClass() ||
                    2 != usbIf.getInterfaceSubclass())
                continue;
            else
                return true;
        }

        return false;
    }

    /**
     * Sends the core the device's name (null below API 21), its packed id and the attached flag.
     */
    public void notifyCoreDevice(final Object device, final boolean attached)
    {
        final UsbDevice usbDev = (UsbDevice)device;
        if(null == usbDev)
            return;

        NeutronMP.COREUsbDevice(deviceName(usbDev), UsbDeviceHandler.deviceId(usbDev), attached);
    }

    /**
     * Does nothing unless the core has a request pending. Opening with try_open true sends no
     * permission request from here. On failure the core gets no action, yet awaitingRequest is
     * still cleared.
     */
    public final void openRequestedDevice(final UsbDevice usbDev, final boolean granted)
    {
        if(null == usbDev)
            return;

        if(!awaitingRequest)
        {
            new StringBuilder().append("trying to open device without a request from the player core: ")
                .append(usbDev).append(", will try restarting master");
            return;
        }
        else
        {
            final UsbDeviceConnection conn = openConnection(usbDev, true);
            if(null == conn)
                new StringBuilder().append("failed to connect to device: ").append(usbDev);
            else
            {
                final int fd = conn.getFileDescriptor();
                if(-1 != fd)
                {
                    synchronized(connections)
                    {
                        // Stored before the core learns the fd, so a closeConnection for that fd
                        // can already find it.
                        connections.add(conn);
                    }
                    // The core receives action 36 with the descriptor and the packed device id.
                    NeutronMP.COREAction(36, 1, fd, UsbDeviceHandler.deviceId(usbDev));
                }
                else
                    new StringBuilder().append("failed getting FD of device: ").append(usbDev);
            }

            awaitingRequest = false;
        }
    }

    /**
     * The flag is set before the search because, when permission is already held,
     * requestMatchingDevice opens the device at once and openRequestedDevice checks the flag. If
     * no device matches, the flag is reset and the core gets no reply.
     */
    public void requestDevice(final long deviceId)
    {
        new StringBuilder().append("request to open USB device with id = ").append(deviceId);

        awaitingRequest = true;
        if(!requestMatchingDevice(deviceId))
        {
            new StringBuilder().append("cancel request, failed to find USB device for id = ")
                .append(deviceId);
            awaitingRequest = false;
        }
    }

    /**
     * Answers a pending request with fd -1; without a pending request nothing is sent.
     */
    public final void rejectDevice(final UsbDevice usbDev)
    {
        if(null == usbDev)
            return;

        if(!awaitingRequest)
        {
            new StringBuilder().append("trying to reject device without a request from the player core: ")
                .append(usbDev);
            return;
        }
        else
        {
            // an fd of -1 tells the core that the device could not be opened
            NeutronMP.COREAction(36, 1, -1, UsbDeviceHandler.deviceId(usbDev));

            awaitingRequest = false;
        }
    }

    /**
     * The service reference is stored first because both receiver setups reach the service through
     * it. If the permission receiver can't be set up, both receivers are removed, the reference is
     * dropped and false is returned; the attach receiver is registered only after that succeeds.
     */
    public boolean attachService(final NeutronMPService service)
    {
        serviceRef = new WeakReference<NeutronMPService>(service);

        try
        {
            registerPermissionReceiver();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            // The receiver may be set but was never registered, so there is nothing to unregister.
            permissionReceiver = null;
            detachService();
            return false;
        }

        // Without the USB service no permission receiver is registered, and the attach is undone too.
        if(null == permissionReceiver)
        {
            detachService();
            return false;
        }

        registerAttachReceiver();
        return true;
    }

    public void registerAttachReceiver()
    {
        // Ignores intents without an action or device and devices without an audio streaming
        // interface; attach and detach are posted to the service rather than handled here.
        attachReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(null == intent)
                    return;

                final String action = intent.getAction();
                if(null == action)
                    return;

                new StringBuilder().append("USB intent: ").append(action);

                // "device" is the extra key UsbManager uses for the device in its broadcasts.
                final UsbDevice usbDev = (UsbDevice)intent.getParcelableExtra("device");
                if(null == usbDev)
                    return;
                else if(!isAudioDevice(usbDev))
                    return;

                if(action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED"))
                    serviceRef.get().postObjectUpdate(usbDev, true);
                else if(action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED"))
                    serviceRef.get().postObjectUpdate(usbDev, false);
            }
        };

        final IntentFilter intFilter = new IntentFilter();

        if(null == attachReceiver)
            return;

        intFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        intFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        serviceRef.get().registerReceiver(attachReceiver, intFilter);

        // bootstrap with devices that are already attached
        final UsbManager manager =
            (UsbManager)serviceRef.get().getSystemService(Context.USB_SERVICE);
        if(null != manager)
        {
            final HashMap<String, UsbDevice> usbDevList = manager.getDeviceList();
            if(null != usbDevList)
            {
                for(final UsbDevice usbDev : usbDevList.values())
                {
                    if(isAudioDevice(usbDev))
                        serviceRef.get().postObjectUpdate(usbDev, true);
                }
            }
        }
    }

    /**
     * Returns true at once if a receiver already exists. Returns false and leaves
     * permissionReceiver null when the service has no UsbManager, and attachService checks that
     * null.
     */
    public boolean registerPermissionReceiver()
    {
        if(null != permissionReceiver)
            return true;

        final UsbManager manager =
                (UsbManager)serviceRef.get().getSystemService(Context.USB_SERVICE);
        if(null == manager)
            return false;

        permissionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(null == intent)
                    return;

                final String action = intent.getAction();
                if(null == action)
                    return;
                else if("com.ralbenex.mp.USB_PERMISSION".equals(action))
                {
                    final UsbDevice usbDev = (UsbDevice)intent.getParcelableExtra("device");
                    if(null == usbDev)
                        return;

                    // A missing EXTRA_PERMISSION_GRANTED counts as denied, and the pending request
                    // is answered with -1.
                    if(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        new StringBuilder().append("permission granted for USB device: ").append(usbDev);
                        openRequestedDevice(usbDev, true);
                    }
                    else
                    {
                        new StringBuilder().append("permission denied for USB device: ").append(usbDev);
                        rejectDevice(usbDev);
                    }
                }
            }
        };

        final IntentFilter intFilter = new IntentFilter("com.ralbenex.mp.USB_PERMISSION");
        serviceRef.get().registerReceiver(permissionReceiver, intFilter);

        return true;
    }

    /**
     * Both receivers are unregistered before serviceRef is cleared, because the unregister calls
     * reach the service through it.
     */
    public void detachService()
    {
        unregisterPermissionReceiver();
        unregisterAttachReceiver();

        if(null != serviceRef)
        {
            serviceRef.clear();
            serviceRef = null;
        }
    }

    public void unregisterAttachReceiver()
    {
        if(null == attachReceiver)
            return;
        // Needs serviceRef still set; detachService calls this before clearing it.
        serviceRef.get().unregisterReceiver(attachReceiver);
        attachReceiver = null;
    }

    public void unregisterPermissionReceiver()
    {
        if(null == permissionReceiver)
            return;
        // Needs serviceRef still set; detachService calls this before clearing it.
        serviceRef.get().unregisterReceiver(permissionReceiver);
        permissionReceiver = null;
    }

    /**
     * Acts on the first match only and returns true once permission is requested or the device is
     * opened, false when nothing matches. For id 0, "first" follows HashMap iteration order, not
     * attach order.
     */
    public final boolean requestMatchingDevice(final long deviceId)
    {
        UsbManager manager = (UsbManager)serviceRef.get().getSystemService(Context.USB_SERVICE);
        if(null == manager)
            return false;

        final HashMap<String, UsbDevice> usbDevList = manager.getDeviceList();
        if(null == usbDevList || usbDevList.isEmpty())
            return false;

        UsbDevice usbDev;

        for(final String usbDevName : usbDevList.keySet())
        {
            usbDev = usbDevList.get(usbDevName);
            if(null == usbDev)
                continue;

            final long usbDevId = deviceId(usbDev);

            // id 0 selects the first audio device
            if((0 != deviceId && deviceId != usbDevId) ||
                    (0 == deviceId && !isAudioDevice(usbDev)))
                continue;

            new StringBuilder().append("+ USB device: ").append(usbDev);

            // The answer then comes through the permission receiver, which calls
            // openRequestedDevice or rejectDevice.
            if(!manager.hasPermission(usbDev))
            {
                new StringBuilder().append("requesting permission for USB device: ").append(usbDev);
                manager.requestPermission(usbDev, permissionIntent());
                return true;
            }
            else
            {
                new StringBuilder().append("already have permission for USB device: ").append(usbDev);
                openRequestedDevice(usbDev, true);
                return true;
            }
        }

        return false;
    }

    public static String deviceName(final UsbDevice usbDev)
    {
        // UsbDevice.getProductName exists only from API 21, so older versions get null.
        return NeutronMP.isApi21OrLater() ? productName(usbDev) : null;
    }

    /**
     * Kept as a separate method so the API 21 call is reached only after deviceName's version
     * check.
     */
    @TargetApi(21)
    public static String productName(final UsbDevice usbDev)
    {
        return usbDev.getProductName();
    }
}
