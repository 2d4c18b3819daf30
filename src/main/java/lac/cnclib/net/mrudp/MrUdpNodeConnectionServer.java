/*
 * Accepts reliable-UDP connections on one port in a background thread. Each accepted socket is
 * wrapped as an MrUdpNodeConnection and handed to each registered listener. All wrappers share the
 * one scheduled thread pool and the one socket profile created here. start() must be called before
 * anything is accepted. close() interrupts the accept thread, after which restart() can start a
 * new one.
 */
package lac.cnclib.net.mrudp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import lac.cnclib.net.NodeConnectionServerListener;

import net.rudp.ReliableServerSocket;
import net.rudp.ReliableSocket;
import net.rudp.ReliableSocketProfile;

public class MrUdpNodeConnectionServer {
    private ReliableServerSocket serverSocket;
    private ServerThread serverThread;
    private List<NodeConnectionServerListener> listeners;
    /**
     * Shared by every connection this server accepts. Its core size is 70, 50 or the given pool
     * size, depending on the constructor.
     */
    private ScheduledThreadPoolExecutor _executor;
    private ReliableSocketProfile profile;

    public MrUdpNodeConnectionServer(int port) throws IOException {
        serverSocket = new ReliableServerSocket(port);
        serverThread = null;
        listeners = new CopyOnWriteArrayList<>();
        _executor = new ScheduledThreadPoolExecutor(70);
        this.profile = new MrUdpNodeConnectionReliableSocketProfile();
    }

    public MrUdpNodeConnectionServer(int port, int poolSize) throws IOException {
        serverSocket = new ReliableServerSocket(port);
        serverThread = null;
        listeners = new CopyOnWriteArrayList<>();
        _executor = new ScheduledThreadPoolExecutor(poolSize);
        this.profile = new MrUdpNodeConnectionReliableSocketProfile();
    }

    /**
     * A null profile is accepted here, and getNextNodeConnection replaces it with the default
     * profile on the first accept.
     */
    public MrUdpNodeConnectionServer(int port, ReliableSocketProfile profile) throws IOException {
        serverSocket = new ReliableServerSocket(port);
        serverThread = null;
        listeners = new CopyOnWriteArrayList<>();
        _executor = new ScheduledThreadPoolExecutor(50);
        this.profile = profile;
    }

    public MrUdpNodeConnectionServer(int port, int poolSize, ReliableSocketProfile profile) throws IOException {
        serverSocket = new ReliableServerSocket(port);
        serverThread = null;
        listeners = new CopyOnWriteArrayList<NodeConnectionServerListener>();
        _executor = new ScheduledThreadPoolExecutor(poolSize);
        this.profile = profile;
    }

    /**
     * Blocks in accept until a client connects. accept returns a plain socket, so it is cast to
     * ReliableSocket for the connection wrapper.
     */
    private MrUdpNodeConnection getNextNodeConnection() throws IOException {
        if (profile == null) {
            profile = new MrUdpNodeConnectionReliableSocketProfile();
        }

        return new MrUdpNodeConnection((ReliableSocket) serverSocket.accept(), profile, _executor);
    }

    public void start() {
        if (serverThread != null) {
            throw new IllegalStateException("Already started.");
        }

        serverThread = new ServerThread();
        serverThread.start();
    }

    /**
     * Clearing serverThread lets a later start() or restart() create a new accept thread instead
     * of throwing.
     */
    public void close() {
        serverThread.interrupt();
        serverThread = null;
    }

    public void restart() {
        this.start();
    }

    public void addListener(NodeConnectionServerListener lis) {
        listeners.add(lis);
    }

    public void removeListener(NodeConnectionServerListener lis) {
        listeners.remove(lis);
    }
    
    private class ServerThread extends Thread {

        @Override
        public void run() {
            // Loops until an InterruptedIOException ends it. Listeners are notified in list order,
            // and CopyOnWriteArrayList iterates a snapshot, so adding or removing listeners
            // meanwhile does not disturb the loop.
            while (true) {
                try {
                    MrUdpNodeConnection remCon = getNextNodeConnection();
                    for (NodeConnectionServerListener lis : listeners) {
                        lis.newNodeConnection(remCon);
                    }
                } catch (InterruptedIOException e) {
                    return;     // close() interrupts the accept
                } catch (IOException e) {
                    // Any other I/O failure is printed, and the loop goes back to accept the next
                    // connection.
                    e.printStackTrace();
                }
            }
        }
    }

}
