package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class SingleInstanceLock {
    private static final int PORT = 7709;
    private ServerSocket socket;

    /**
     * The bound port 7709 is the lock; while another process holds it, bind fails and this gives
     * false.
     */
    public boolean tryAcquire() {
        try {
            socket = new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Call only after tryAcquire returned true; socket is null until then.
     */
    public void release() {
        try {
            socket.close();
        } catch (IOException e) {
        }
    }
}
