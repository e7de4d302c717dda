/*
 * Runs a small HTTP server on the port from the prefServerPort preference and sends every request
 * path to one FileShareHandler. start flags the server as running and hands run to the app thread
 * manager. run opens the listening socket and passes each accepted socket to its own
 * ClientConnectionHandler on the same thread manager. stop clears the flag and closes the socket,
 * which unblocks accept so the loop can end. All connections share the one HttpService and
 * BasicHttpContext built in the constructor.
 */
package com.ralderia.home.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralderia.app.AppCore;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.HttpException;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

class WifiHttpServer implements Runnable {

    private boolean running = false;
    private Context context = null;
    private int port = 0;
    private ServerSocket serverSocket;
    private BasicHttpProcessor httpProcessor = null;
    private BasicHttpContext httpContext = null;
    private HttpService httpService = null;
    private HttpRequestHandlerRegistry handlerRegistry = null;

    public WifiHttpServer(Context context) {
        setContext(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored port that is not a number makes the constructor throw NumberFormatException.
        port = Integer.parseInt(prefs.getString("prefServerPort", "8080"));

        httpProcessor = new BasicHttpProcessor();
        httpContext = new BasicHttpContext();

        // These interceptors add the Date, Server, content length or encoding, and Connection
        // headers to every response.
        httpProcessor.addInterceptor(new ResponseDate());
        httpProcessor.addInterceptor(new ResponseServer());
        httpProcessor.addInterceptor(new ResponseContent());
        httpProcessor.addInterceptor(new ResponseConnControl());

        httpService = new HttpService(httpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());

        handlerRegistry = new HttpRequestHandlerRegistry();
        // The "*" pattern matches every request URI, and the handler is given the same port the
        // server listens on.
        handlerRegistry.register("*", new FileShareHandler(context, port));

        httpService.setHandlerResolver(handlerRegistry);
    }

    @Override
    public void run() {
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);

            // Errors from accept are only logged and the loop carries on; it ends only once
            // running is false, as after stop has closed the socket.
            while (running) {
                try {
                    final Socket socket = serverSocket.accept();

                    AppCore.getInstance().getThreadManager().execute(new ClientConnectionHandler(socket));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public synchronized void start() {
        // running must be true before run is scheduled, otherwise the accept loop would exit at
        // once.
        running = true;
        AppCore.getInstance().getThreadManager().execute(this);
    }

    public synchronized void stop() throws IOException {
        running = false;

        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private class ClientConnectionHandler implements Runnable {
        private DefaultHttpServerConnection connection;
        private Socket socket;

        public ClientConnectionHandler(Socket socket) {
            this.socket = socket;
            connection = new DefaultHttpServerConnection();
        }

        @Override
        public void run() {
            // A newly created connection is never open, so the bind always happens; a failed bind
            // is only logged and request handling still goes ahead.
            if (!connection.isOpen()) {
                try {
                    connection.bind(socket, new BasicHttpParams());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Only one request is handled per socket; the connection is then shut down
                // whatever the outcome, so connections are never kept alive.
                httpService.handleRequest(connection, httpContext);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpException e) {
                e.printStackTrace();
            }

            try {
                connection.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
