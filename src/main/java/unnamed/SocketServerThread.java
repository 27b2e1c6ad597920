/*
 * Runs a TCP listener on its own thread. run binds a server socket on port 12087 and accepts
 * connections while running stays true, handing each accepted socket to a new ConnectionWorker
 * thread. A connection is kept only if its peer address contains the service's localAddress, or
 * appears in usbDeviceId when that is set; all others are closed at once. stopServer is called
 * from another thread: it clears the flag, closes the socket to break the blocking accept, and
 * stops the workers.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import cn.jalletro.service.jalleTroService;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class SocketServerThread extends Thread
{
    /**
     * Volatile because stopServer writes it from another thread while the accept loop reads it.
     */
    public volatile boolean running;
    private Context context;
    /**
     * Shared with stopServer, which closes it and sets it to null. The loop checks for null before
     * each accept.
     */
    private ServerSocket serverSocket;

    public SocketServerThread(Context context)
    {
    	running = true;
		this.context = context;
    }

    private void runAcceptLoop(Context context)
    {
        Socket socket = null;
        
        try
        {
        	serverSocket = new ServerSocket();
        	
        	// Listens on all interfaces at port 12087, with a backlog of 25 pending connections.
        	serverSocket.bind(new InetSocketAddress(12087), 25);
        	
            // The weights (connection time 0, latency 0, bandwidth 3) ask for bandwidth over the
            // other two.
            serverSocket.setPerformancePreferences(0, 0, 3);
            
            while (running)
            {
                socket = null;
                
                try
                {
                    // the server socket is cleared when the server is stopped
                    if (serverSocket == null)
                    {
                        return;
                    }
                    
                    // accept blocks until a client connects. When stopServer closes the socket,
                    // accept throws, and the thread leaves through the catch below.
                    socket = serverSocket.accept();
                    
                    if (socket == null)
                    {
                        continue;
                    }
                    
                    String address = socket.getInetAddress().toString();
                    
                    // Without a USB device id, only the local address is accepted. With one, a
                    // peer whose address string occurs inside usbDeviceId is accepted as well.
                    if (jalleTroService.usbDeviceId == null)
                    {
                        if (!address.contains(jalleTroService.localAddress))
                        {
                            socket.close();
                            continue;
                        }
                    }
                    else
                    {
                        if (!jalleTroService.usbDeviceId.contains(address) && !address.contains(jalleTroService.localAddress))
                        {
                            socket.close();
                            continue;
                        }
                    }                    
                    
                    ConnectionWorker.running = true;
                    // Each accepted connection is served on its own thread, so the loop can return
                    // to accept at once.
                    new Thread(new ConnectionWorker(context, socket)).start();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Log.i("cn.jalletro.io", "accept failed return");
                    
                    if (socket != null)
                        socket.close();
                    
                    return;
                }
            }
            // stopped before the accept loop was reached: the port is closed here
            serverSocket.close();
        }
        catch (Exception ex)
        {
            running = true;
            ex.printStackTrace();
        }
    }

    /**
     * running is cleared before the close, so the loop does not go on after accept is interrupted.
     * A failed close, including one on a null socket, is only printed.
     */
    public void stopServer()
    {
        running = false;
        
        try
        {
            serverSocket.close();
            serverSocket = null;
        }
        catch (Exception ex) { ex.printStackTrace(); }
        
        ConnectionWorker.stop();
    }

    @Override
    public void run()
    {
        runAcceptLoop(context);
    }
}
