// Host part under Robolectric: android.net.LocalSocket on a Java unix-domain socket channel.
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import co.mellevel.standin.NativeVpnClient;

/**
 * A bound socket listens on its path (Android's /data/data/PACKAGE is the app's data folder here); a
 * LocalServerSocket made from its descriptor accepts on it; an accepted socket reads and writes its channel.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    // the listening channels of bound sockets, by the descriptor a LocalServerSocket is made from
    static final Map<FileDescriptor, ServerSocketChannel> bound = new ConcurrentHashMap<>();
    private final FileDescriptor fd = new FileDescriptor();
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        String prefix = "/data/data/" + app.getPackageName();
        String name = endpoint.getName();
        Path path = Paths.get(name.startsWith(prefix) ?
                app.getFilesDir().getParent() + name.substring(prefix.length()) : name);
        bound.put(fd, (ServerSocketChannel) NativeVpnClient.open(path, true));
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
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) channel.close();
        ServerSocketChannel server = bound.remove(fd);
        if (server != null) server.close();
    }
}
