/*
 * Fetches the local metrics page over a plain socket and returns the response body from call(), so
 * any connect, timeout or I/O failure reaches the caller as an exception rather than a value.
 */
package tasks;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import app.vbox.VpnTunnelService;

/** Kind 3: fetches the Xray metrics page (/debug/vars on 127.0.0.1:49227) and returns its body. */
public final class ServiceTask implements Callable<String> {
    public final int kind;
    public final VpnTunnelService service;

    public ServiceTask(int kind, VpnTunnelService service) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public String call() throws Exception {
        // Try-with-resources closes the socket both after the body is read and when any step
        // throws.
        try (Socket socket = new Socket()) {
            // The connect waits at most 3 s; the later setSoTimeout bounds each single read to 10
            // s, not the whole transfer.
            socket.connect(new InetSocketAddress("127.0.0.1", 49227), 3000);
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            // HTTP/1.0 with Connection: close makes the server end the stream after the response,
            // so the body ends where the stream does.
            out.write("GET /debug/vars HTTP/1.0\r\nHost: 127.0.0.1:49227\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return VpnTunnelService.readHttpBody(socket.getInputStream());
        }
    }
}
