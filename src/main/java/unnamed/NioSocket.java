package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;

public class NioSocket {
    public static final int PORT = 7710;
    private final String host;
    private SocketChannel channel;
    private BufferedReader reader;

    public NioSocket(String host) {
        this.host = host;
    }

    public void connect() throws IOException {
        channel = SocketChannel.open(new InetSocketAddress(host, PORT));
        reader = new BufferedReader(new InputStreamReader(Channels.newInputStream(channel), "UTF-8"));
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    public synchronized void write(String line) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap((line + "\n").getBytes("UTF-8"));
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }

    public String read() throws IOException {
        return reader.readLine();
    }

    public void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (IOException e) {
        }
    }
}
