/*
 * Stand-in: a Robolectric shadow of android.bluetooth.BluetoothSocket (secure and insecure RFCOMM
 * sockets alike) that connects to the plugged Elm327 and hands out a fresh pair of its streams on
 * each connect. Tests register it with @Config(shadows = ShadowElm327Socket.class) and call plug().
 */
package com.torvivio.stubs.obd2;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(BluetoothSocket.class)
public class ShadowElm327Socket {
    private static volatile Elm327 plugged;
    private volatile Elm327.Link link;

    /** Puts the adapter in reach of every socket that connects from now on. */
    public static void plug(Elm327 adapter) {
        plugged = adapter;
    }

    /** Takes the adapter out of reach, and drops its open connections. */
    @Resetter
    public static void unplug() {
        Elm327 adapter = plugged;
        plugged = null;
        if (adapter != null) adapter.hangUp();
    }

    @Implementation
    protected void connect() throws IOException {
        Elm327 adapter = plugged;
        if (adapter == null) throw new IOException("read failed, socket might closed or timeout");
        link = adapter.open();
    }

    @Implementation
    protected boolean isConnected() {
        return link != null && !link.closed && !link.broken;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().in;
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().out;
    }

    @Implementation
    protected void close() {
        if (link != null) link.close();
    }

    private Elm327.Link connected() throws IOException {
        if (link == null) throw new IOException("socket not connected");
        return link;
    }
}
