/*
 * Manages Bluetooth links to scanners in both directions. connect opens an RFCOMM socket to a
 * scanner's address. An AcceptThread takes links that scanners open to the phone, and it runs only
 * while updateListening's four conditions hold. Either way, connected wraps the socket's output as
 * the scanner's outgoing stream and starts a ConnectedThread, which feeds incoming bytes to the
 * scanner until the stream ends. The static sdkHandler, set through setNotifier, is shared by all
 * instances and must be set before listening starts, because accepted and ended links report to
 * it. Each of start, stop, setEnabled and configureDeviceDetection re-runs updateListening to
 * start or stop the listener.
 */
package com.zebra.scannercontrol;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

class BluetoothManager
{
    /**
     * Both the outgoing socket and the listening server socket use this service UUID, so links in
     * either direction reach the same service.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String TAG = "BluetoothManager";

    /**
     * Static, so the one handler set through setNotifier serves every instance; the threads below
     * call it without a null check.
     */
    private static SDKHandler sdkHandler;
    private final Context context;
    private final BluetoothAdapter mAdapter;
    private int state;
    private boolean deviceDetection;
    private boolean enabled;
    /**
     * Volatile because the accept loop and ConnectedThread read these fields from their own
     * threads to learn whether they are still the current thread.
     */
    private volatile AcceptThread acceptThread;
    private volatile ConnectedThread connectedThread;

    /**
     * The scanner of the most recent link. disconnect clears it only when passed that same object.
     */
    BluetoothScanner connectedScanner;

    BluetoothManager(Context context)
    {
        this.context = context;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void setNotifier(SDKHandler sdkH)
    {
        sdkHandler = sdkH;
    }

    /**
     * 0 until started, 1 afterwards; stop() sets it back to 0.
     */
    public int getState()
    {
        return state;
    }

    /**
     * (Re)starts listening for scanners that connect on their own.
     */
    public synchronized void start()
    {
        // Cancelling first means a repeated start replaces the accept thread with a new one on a
        // fresh server socket, rather than keeping the old one.
        stopListening();
        state = 1;
        updateListening();
    }

    public void stop()
    {
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "stop: listening and discovery stopping");
        // With state at 0, updateListening stops the listener whatever the other flags are;
        // discovery is then cancelled as well.
        state = 0;
        updateListening();
        stopDeviceDiscovery();
    }

    public void manualStart()
    {
        // Changes no flag and only re-evaluates the conditions. It starts a listener if they now
        // hold and none is running.
        updateListening();
    }

    public void stopBluetoothDiscovery()
    {
        updateListening();
        stopDeviceDiscovery();
    }

    public void configureDeviceDetection(boolean detection)
    {
        deviceDetection = detection;
        updateListening();
    }

    /**
     * Turns Bluetooth on when enabling.
     */
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        // BluetoothAdapter.enable returns before the radio is on. startListening may then find the
        // adapter off and leave no listener, so listening begins only on a later call that re-runs
        // updateListening, such as manualStart.
        if (enabled && mAdapter != null && !mAdapter.isEnabled())
            mAdapter.enable();
        updateListening();
    }

    /**
     * Scanners may connect while the manager is started and enabled, with device detection and
     * scan-to-connect on.
     */
    private synchronized void updateListening()
    {
        // Example: started, enabled and detection on, but with SDKHandler.enableSTC false, stops
        // any running listener.
        if (state == 1 && enabled && deviceDetection && SDKHandler.enableSTC)
        {
            // Keeps an accept thread that is already running, rather than opening a second server
            // socket.
            if (acceptThread == null)
                startListening();
        }
        else
            stopListening();
    }

    /**
     * Adds one scanner per bonded device of a scanner's device class.
     */
    public void getAvailableScannersList(Set<BluetoothScanner> scannerList)
    {
        // With no adapter this is an empty set, so the list is left unchanged.
        for (BluetoothDevice device : getBondedDevices())
        {
            BluetoothClass deviceClass = device.getBluetoothClass();
            // Devices that report no class are kept; only a known class outside isScannerClass
            // skips a device.
            if (deviceClass != null && !isScannerClass(deviceClass.getMajorDeviceClass()))
                continue;

            String name = device.getName() != null ? device.getName() : "Unknown";
            // Example: the name "Scanner One" gives the short name "Scanner"; a name with no space
            // is used whole.
            String shortName = name.indexOf(" ") != -1 ? name.substring(0, name.indexOf(" ")) : name;
            scannerList.add(new BluetoothScanner(context).initAsBTDevice(device.getAddress(), name, shortName, sdkHandler));
        }
        DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "getAvailableScannersList() found " + scannerList.size() + " paired scanners");
    }

    private boolean isScannerClass(int major)
    {
        return major == BluetoothClass.Device.Major.MISC || major == BluetoothClass.Device.Major.UNCATEGORIZED || major == BluetoothClass.Device.Major.PERIPHERAL
                || major == BluetoothClass.Device.Major.IMAGING || major == BluetoothClass.Device.Major.WEARABLE;
    }

    public boolean isDiscovering()
    {
        return mAdapter != null && mAdapter.isDiscovering();
    }

    public void startDeviceDiscovery()
    {
        if (mAdapter != null)
            mAdapter.startDiscovery();
    }

    public void stopDeviceDiscovery()
    {
        if (mAdapter != null)
            mAdapter.cancelDiscovery();
    }

    /**
     * The scanner's hardware serial number is its Bluetooth address.
     */
    public boolean isDevicePaired(Scanner scanner)
    {
        for (BluetoothDevice device : getBondedDevices())
        {
            // An exact string comparison, so the letter case must match too.
            if (device.getAddress().equals(scanner.getScannerHWSerialNumber()))
                return true;
        }
        return false;
    }

    private Set<BluetoothDevice> getBondedDevices()
    {
        // No adapter and a null bonded set both give an empty set, so callers loop zero times.
        Set<BluetoothDevice> bondedDevices = mAdapter != null ? mAdapter.getBondedDevices() : null;
        return bondedDevices != null ? bondedDevices : Collections.<BluetoothDevice>emptySet();
    }

    public void pairDevice(BluetoothDevice device)
    {
        if (device != null)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "pairDevice: bonding with " + device.getAddress());
            // createBond only starts bonding; the outcome arrives later from the system, not
            // through this method.
            device.createBond();
        }
    }

    /**
     * Host-initiated link: an RFCOMM socket to the scanner's address.
     */
    public boolean connect(BluetoothScanner scanner)
    {
        BluetoothSocket socket = null;
        if (mAdapter == null)
            return false;
        try
        {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // caught below like a failed connection.
            BluetoothDevice device = mAdapter.getRemoteDevice(scanner.getScannerHWSerialNumber());
            // Discovery is cancelled first because a running discovery slows connection attempts,
            // as Android advises.
            stopDeviceDiscovery();
            socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // Blocks until the link is up, or fails with IOException.
            socket.connect();
            // 0 marks a host-initiated link; AcceptThread sets 1 for links the scanner opened.
            scanner.setConnectionDirection(0);
            connected(socket, device, scanner);
            return true;
        }
        catch (IOException | IllegalArgumentException e)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "connect: failed " + e.getMessage());
            // socket is still null if the failure came before it was created, and close accepts
            // null.
            close(socket);
            return false;
        }
    }

    public void disconnect(BluetoothScanner scanner)
    {
        ConnectedThread thread = connectedThread;
        // A reference comparison, so only the link belonging to this very scanner object is
        // closed.
        if (thread != null && thread.scanner == scanner)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "disconnect: closing the link to " + scanner.getScannerName());
            // cancel sets the cancelled flag, so the ending ConnectedThread does not call
            // makeInactive for a disconnect that was asked for.
            thread.cancel();
            connectedThread = null;
        }
        if (connectedScanner == scanner)
            connectedScanner = null;
    }

    /**
     * Every SSI packet the scanner object writes goes out at once.
     */
    private void connected(BluetoothSocket socket, BluetoothDevice device, BluetoothScanner scanner) throws IOException
    {
        final OutputStream out = socket.getOutputStream();
        // By default, FilterOutputStream writes an array one byte at a time. Overriding the
        // three-argument write sends the whole packet and then flushes it. Single-byte writes
        // still pass through without a flush.
        scanner.setOutStream(new FilterOutputStream(out)
        {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException
            {
                out.write(buffer, offset, length);
                out.flush();
            }
        });
        // The scanner's output stream is set before the reader thread starts. connectedThread and
        // connectedScanner then refer to this link, replacing any earlier reference.
        connectedThread = new ConnectedThread(socket, device, scanner);
        connectedThread.start();
        connectedScanner = scanner;
    }

    private void startListening()
    {
        // With no adapter, or with Bluetooth off, acceptThread stays null, so the next
        // updateListening call tries again.
        if (mAdapter == null || !mAdapter.isEnabled())
            return;
        try
        {
            // Registers a service record named TAG with the shared UUID; accept on the returned
            // server socket waits for scanners.
            acceptThread = new AcceptThread(mAdapter.listenUsingRfcommWithServiceRecord(TAG, SERIAL_PORT_UUID));
            acceptThread.start();
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "startListening: waiting for scanners");
        }
        catch (IOException e)
        {
            DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "startListening: failed " + e.getMessage());
        }
    }

    private void stopListening()
    {
        if (acceptThread != null)
        {
            // Closing the server socket makes the pending accept throw, which ends that thread's
            // loop.
            acceptThread.cancel();
            acceptThread = null;
        }
    }

    private static void close(BluetoothSocket socket)
    {
        try
        {
            if (socket != null)
                socket.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scanner-initiated links: the scanner read the pairing barcode with this phone's address and connects.
     */
    private class AcceptThread extends Thread
    {
        final BluetoothServerSocket serverSocket;

        AcceptThread(BluetoothServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
            // A daemon thread, so a waiting accept never keeps the process alive.
            setDaemon(true);
        }

        public void run()
        {
            // Runs only while this is the current accept thread. Once stopListening or a restart
            // replaces it, the loop ends at its next pass.
            while (acceptThread == this)
            {
                BluetoothSocket socket;
                try
                {
                    socket = serverSocket.accept();
                }
                catch (IOException e)
                {
                    // The close done in cancel lands here and ends the thread.
                    break;
                }

                BluetoothDevice device = socket.getRemoteDevice();
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "AcceptThread: connection from " + device.getAddress());
                // The handler decides whether to take this device as a scanner; null rejects the
                // link, which is then closed.
                final BluetoothScanner scanner = sdkHandler.bluetoothDeviceAppeared(device);
                if (scanner == null)
                {
                    close(socket);
                    continue;
                }
                scanner.setConnectionDirection(1);
                try
                {
                    // If wrapping the socket fails, the socket is closed and the loop goes back to
                    // accepting.
                    connected(socket, device, scanner);
                }
                catch (IOException e)
                {
                    close(socket);
                    continue;
                }
                // makeConnected waits for replies that only the ConnectedThread delivers.
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        sdkHandler.makeConnected(scanner);
                    }
                }).start();
            }
        }

        void cancel()
        {
            try
            {
                serverSocket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            interrupt();
        }
    }

    /**
     * Feeds what the scanner sends to its BluetoothScanner. At the end of the stream the link is
     * closed and the scanner made inactive, unless disconnect() closed it.
     */
    private class ConnectedThread extends Thread
    {
        final BluetoothSocket socket;
        final BluetoothDevice device;
        final BluetoothScanner scanner;
        private volatile boolean cancelled;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device, BluetoothScanner scanner)
        {
            this.socket = socket;
            this.device = device;
            this.scanner = scanner;
            setDaemon(true);
        }

        public void run()
        {
            // One buffer is reused for every read, so readDataFromScanner must use or copy the
            // bytes before returning; the next read overwrites them.
            byte[] buffer = new byte[1024];
            try
            {
                InputStream in = socket.getInputStream();
                int length;
                // read returns -1 at the end of the stream and throws once the socket is closed;
                // either way the loop ends.
                while ((length = in.read(buffer)) >= 0)
                {
                    // A zero-length read carries no data, so it is skipped.
                    if (length > 0)
                        scanner.readDataFromScanner(buffer, length);
                }
            }
            catch (IOException e)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectedThread: " + e.getMessage());
            }
            close(socket);
            // Only an end nobody asked for reports the scanner inactive; after cancel, disconnect
            // has already cleared the fields.
            if (!cancelled)
            {
                DebugConfig.logAsMessage(DebugConfig.DEBUG_TYPE.TYPE_DEBUG, TAG, "ConnectedThread: link to " + scanner.getScannerName() + " ended");
                // Another link may already have replaced this one, so the field is cleared only if
                // it still refers to this thread.
                if (connectedThread == this)
                    connectedThread = null;
                sdkHandler.makeInactive(device, true);
            }
        }

        void cancel()
        {
            // Set before the socket is closed: the close makes the blocked read fail, and run must
            // already see this flag so it skips makeInactive.
            cancelled = true;
            try
            {
                socket.getOutputStream().close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            close(socket);
            interrupt();
        }
    }
}
