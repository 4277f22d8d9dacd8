// Stand-in for the auto-crop background-removal web service: a loopback HTTP server that answers the uploaded "file" part as a PNG.
package com.mitero.armyman.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Serves one connection at a time on a daemon thread, with a 10 s read timeout. It answers 400
 * with an empty body when the header passes 16 KiB, there is no boundary, the length is missing or
 * above 32 MiB, or no "file" part is found. Content-Type is always image/png, whatever bytes are
 * sent back.
 */
public class AutoCropServer {
    private static final int MAX_BODY = 32 << 20;
    private final ServerSocket server;

    public AutoCropServer(int port) throws IOException {
        server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public AutoCropServer start() {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    handle(socket);
                } catch (IOException e) {
                    // closed by stop(), or a broken request: go on with the next one
                }
            }
        }, "AutoCropServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    private static void handle(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0 || head.size() > 16384) {
                return;
            }
            head.write(b);
        }
        int length = 0;
        String boundary = null;
        for (String line : head.toString("ISO-8859-1").split("\r\n")) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (lower.startsWith("content-type:") && lower.contains("boundary=")) {
                boundary = line.substring(lower.indexOf("boundary=") + 9).trim();
            }
        }
        byte[] image = null;
        if (boundary != null && length > 0 && length <= MAX_BODY) {
            byte[] body = new byte[length];
            in.readFully(body);
            image = filePart(new String(body, StandardCharsets.ISO_8859_1), boundary);
        }
        String status = image == null ? "400 Bad Request" : "200 OK";
        byte[] out = image == null ? new byte[0] : image;
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + status + "\r\nContent-Type: image/png\r\nContent-Length: " + out.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        os.write(out);
        os.flush();
    }

    /** The content of the part named "file", or null. */
    private static byte[] filePart(String body, String boundary) {
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split > 0 && part.substring(0, split).contains("name=\"file\"")) {
                String content = part.substring(split + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
