/*
 * Replacement for the tracker's collector server (the HTTPS endpoints that GSNTracker calls). It
 * listens on 127.0.0.1 at the JVM's https.proxyPort, so HTTPS to the collector hosts and the test
 * address reaches it as a proxy: it answers CONNECT, then serves TLS with the certificate in the
 * JVM's trust store (stubs/collector.p12, which names those hosts and that address). Each GET's
 * sig is checked the way GSNTracker computes it, the request is recorded, and the answer is
 * {"Result":1} when the sig holds, {"Result":0} when it does not.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Collector {
    /** One request as it arrived: the host, the endpoint's file name and the decoded parameters. */
    public static class Request {
        public final String host;
        public final String endpoint;
        public final Map<String, String> params;
        public final boolean signed;

        Request(String host, String endpoint, Map<String, String> params, boolean signed) {
            this.host = host;
            this.endpoint = endpoint;
            this.params = params;
            this.signed = signed;
        }

        @Override
        public String toString() {
            return params.get("actiontype") + " " + host + "/" + endpoint + (signed ? " (sig ok) " : " (sig wrong) ") + params;
        }
    }

    public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final ServerSocket server;
    private final SSLSocketFactory tls;
    private final Thread accept;

    public Collector() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        tls = context.getSocketFactory();

        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getProperty("https.proxyPort"))));
        accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    new Thread(() -> serve(client), "collector-request").start();
                }
            } catch (IOException closed) {
                // close() ends the loop.
            }
        }, "collector");
        accept.setDaemon(true);
        accept.start();
    }

    /** Returns once nothing listens: the socket is really closed only when the accepting thread has left accept(). */
    public void close() throws IOException, InterruptedException {
        server.close();
        accept.join();
    }

    /** The action types recorded so far, in order. */
    public List<String> actions() {
        List<String> actions = new ArrayList<String>();
        synchronized (requests) {
            for (Request r : requests)
                actions.add(r.params.get("actiontype"));
        }
        return actions;
    }

    /** The last request of that action type, or null. */
    public Request last(String actionType) {
        synchronized (requests) {
            for (int i = requests.size() - 1; i >= 0; i--)
                if (actionType.equals(requests.get(i).params.get("actiontype")))
                    return requests.get(i);
        }
        return null;
    }

    private void serve(Socket client) {
        try (Socket plain = client) {
            InputStream in = plain.getInputStream();
            String connect = readLine(in);
            while (!readLine(in).isEmpty()) {
            }
            if (!connect.startsWith("CONNECT "))
                return;
            String host = connect.split(" ")[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));

            SSLSocket secure = (SSLSocket) tls.createSocket(plain, host, plain.getPort(), false);
            secure.setUseClientMode(false);
            InputStream sin = secure.getInputStream();
            String get = readLine(sin);
            while (!readLine(sin).isEmpty()) {
            }
            Request request = record(host, get.split(" ")[1]);
            byte[] body = ("{\"Result\":" + (request.signed ? 1 : 0) + "}").getBytes(StandardCharsets.US_ASCII);
            OutputStream out = secure.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            secure.close();
        } catch (Exception e) {
            System.err.println("collector: " + e);
        }
    }

    private Request record(String host, String target) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        String query = q < 0 ? "" : target.substring(q + 1);
        Map<String, String> raw = new LinkedHashMap<String, String>();
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            raw.put(name, value);
            params.put(name, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Request request = new Request(host, endpoint, params, raw.getOrDefault("sig", "").equals(signature(endpoint, raw)));
        requests.add(request);
        return request;
    }

    /**
     * MD5 of partnerid + appname + uniqueid + the last six characters of actiontime + actiontype,
     * from the values as sent. ALIVE leaves out uniqueid; the debug endpoint leaves out partnerid.
     */
    static String signature(String endpoint, Map<String, String> raw) {
        String type = raw.get("actiontype");
        String time = raw.getOrDefault("actiontime", "");
        String partner = endpoint.equals("log_direct_debug.php") ? "" : raw.get("partnerid");
        String unique = "ALIVE".equals(type) ? "" : raw.get("uniqueid");
        String text = partner + raw.get("appname") + unique + time.substring(Math.max(0, time.length() - 6)) + type;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.write(c);
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
