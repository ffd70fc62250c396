// Host part under Robolectric: android.net.LocalSocket on a Java unix-domain socket channel. A bound socket listens
// on its path (Android's /data/data/PACKAGE is the app's data folder here); a LocalServerSocket made from its
// descriptor accepts on it; an accepted socket reads and writes its channel.
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import android.content.Context;
import android.net.*;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;

import java.io.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import co.mellevel.standin.NativeVpnClient;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    // the listening channels of bound sockets, by the descriptor a LocalServerSocket is made from
    static final Map<FileDescriptor, ServerSocketChannel> bound = new ConcurrentHashMap<>();
    /**
     * A fresh descriptor for each socket. It only serves as the key into bound.
     */
    private final FileDescriptor fd = new FileDescriptor();
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        // Only the /data/data/<package> prefix is rewritten; other paths are used as given.
        String name = endpoint.getName().replace("/data/data/" + app.getPackageName(), app.getFilesDir().getParent());
        bound.put(fd, (ServerSocketChannel) NativeVpnClient.open(Paths.get(name), true));
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return fd;
    }

    @Implementation
    protected InputStream getInputStream() {
        return Channels.newInputStream(channel);
    }

    // writes straight to the channel, so that a write is not held up by a read blocked on the same channel
    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                // A channel write may take only part of the buffer, so it repeats until all bytes
                // are written.
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        // An accepted socket closes its channel. A bound socket also closes and forgets its
        // listener.
        if (channel != null) channel.close();
        ServerSocketChannel server = bound.remove(fd);
        if (server != null) server.close();
    }

    // android.net.LocalServerSocket, accepting on a bound socket's channel
    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {
        private ServerSocketChannel server;

        @Implementation
        protected void __constructor__(FileDescriptor fd) throws IOException {
            // The descriptor must come from a bound socket; any other descriptor fails here.
            server = bound.get(fd);
            if (server == null) throw new IOException("socket not bound");
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            LocalSocket socket = new LocalSocket();
            ShadowLocalSocket shadow = Shadow.extract(socket);
            // Each accepted connection gets its own socket and channel, and accept blocks until a
            // peer connects.
            shadow.channel = server.accept();
            return socket;
        }

        @Implementation
        protected void close() throws IOException {
            server.close();
        }
    }
}
