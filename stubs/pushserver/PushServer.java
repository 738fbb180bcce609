// Stand-in for the push server, which can't be had here: listens on loopback at NioSocket's port and
// speaks the SDK's wire (a line per encrypted PushRequest). Tests start it in-process.
package pushserver;

import com.obretor.push.PushRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.NioSocket;
import unnamed.PushMessage;
import unnamed.PushUtils;
import unnamed.ShortKeyedSet;

public class PushServer extends Thread {
    public final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, Set<Short>> tags = new HashMap<String, Set<Short>>();
    private final List<PushRequest> received = new ArrayList<PushRequest>();
    private final Map<String, Socket> links = new HashMap<String, Socket>();
    private final List<Socket> clients = new ArrayList<Socket>();
    private final ServerSocket server;

    public PushServer() throws IOException {
        server = new ServerSocket(NioSocket.PORT, 50, InetAddress.getLoopbackAddress());
        start();
    }

    public void run() {
        try {
            while (true) {
                final Socket client = server.accept();
                synchronized (this) {
                    clients.add(client);
                }
                new Thread() {
                    public void run() {
                        serve(client);
                    }
                }.start();
            }
        } catch (IOException e) {
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                PushRequest request = new PushRequest();
                request.parse(line);
                handle(client, request);
            }
        } catch (IOException e) {
        }
    }

    private synchronized void handle(Socket client, PushRequest request) throws IOException {
        if (request.command.equals("register")) {
            String token = tokens.get(request.packageName);
            if (token == null) {
                token = "token-" + (tokens.size() + 1) + "-" + request.packageName;
                tokens.put(request.packageName, token);
            }
            links.put(token, client);
            PushRequest answer = new PushRequest();
            answer.command = "register";
            answer.packageName = request.packageName;
            answer.data = token;
            send(client, answer);
        } else if (request.command.equals("add_tag") || request.command.equals("delete_tag")) {
            ShortKeyedSet set = (ShortKeyedSet) request.message;
            if (!tags.containsKey(set.key)) {
                tags.put(set.key, new HashSet<Short>());
            }
            if (request.command.equals("add_tag")) {
                tags.get(set.key).addAll(set.values);
            } else {
                tags.get(set.key).removeAll(set.values);
            }
        } else if (request.command.equals("unregister")) {
            tokens.values().remove(request.data);
            tags.remove(request.data);
            links.remove(request.data);
        }
        received.add(request);
        notifyAll();
    }

    private void send(Socket client, PushRequest request) throws IOException {
        OutputStream out = client.getOutputStream();
        out.write((PushUtils.encryptString(request.toJson()) + "\n").getBytes("UTF-8"));
        out.flush();
    }

    public synchronized void push(String token, PushMessage message) throws IOException {
        PushRequest request = new PushRequest();
        request.command = "push";
        request.data = token;
        request.message = message;
        send(links.get(token), request);
    }

    public synchronized PushRequest await(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (PushRequest request : received) {
                if (request.command.equals(command)) {
                    received.remove(request);
                    return request;
                }
            }
            wait(100);
        }
        throw new AssertionError("no " + command + " reached the server");
    }

    public synchronized void close() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }
}
