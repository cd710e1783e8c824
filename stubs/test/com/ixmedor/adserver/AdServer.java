/*
 * Stand-in for the in-house ad server at https://api.ads.example/prod (it can't be reached from
 * here): HTTPS on 127.0.0.1:443, with the certificate of the key store named by the system
 * properties "keystore" and "keystore.password"; the test JVM's hosts file points the name here
 * and its trust store is the same key store.
 *
 * The ads come from a folder that the run gives: <id>.json holds an ad's p and click_url, and the
 * folder <id> its files (profile.json, a video, an icon, pictures), served zipped as one folder,
 * or <id>.zip is served as it is. The listing adds each ad's id, the md5 of its archive, the
 * archive's URL (res) and its impression_url. Archive and impression GETs are counted by id.
 */
package com.ixmedor.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer {
    private static final String URL = "https://api.ads.example/prod";
    private static AdServer instance;

    private volatile File folder;
    private final Map<String, Integer> downloads = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Integer> impressions = new ConcurrentHashMap<String, Integer>();

    /**
     * Serves the ads of this folder from now on, with the counts at zero; the server starts on
     * the first call.
     */
    public static synchronized AdServer serve(File folder) throws Exception {
        if (instance == null) {
            instance = new AdServer();
            instance.start();
        }
        instance.folder = folder;
        instance.downloads.clear();
        instance.impressions.clear();
        return instance;
    }

    public int downloads(int id) {
        return downloads.getOrDefault(id + "", 0);
    }

    public int impressions(int id) {
        return impressions.getOrDefault(id + "", 0);
    }

    private void start() throws Exception {
        char[] password = System.getProperty("keystore.password").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/prod", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String id = path.substring(path.lastIndexOf('/') + 1).replace(".zip", "");
        int status = 200;
        byte[] body;
        try {
            if (path.equals("/prod") && exchange.getRequestMethod().equals("POST")) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = listing(request).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/prod/res/")) {
                downloads.merge(id, 1, Integer::sum);
                body = archive(id);
            } else if (path.startsWith("/prod/impression/")) {
                impressions.merge(id, 1, Integer::sum);
                body = new byte[0];
            } else {
                status = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            status = 500;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject listing(JSONObject request) throws Exception {
        if (!request.getString("requestType").equals("internalAds/getAds")) {
            return new JSONObject().put("status", 1);
        }
        JSONArray data = new JSONArray();
        File[] entries = folder.listFiles((dir, name) -> name.endsWith(".json"));
        Arrays.sort(entries);
        for (File file : entries) {
            String id = file.getName().replace(".json", "");
            JSONObject ad = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            ad.put("id", Integer.parseInt(id));
            ad.put("md5", String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(archive(id)))));
            ad.put("res", URL + "/res/" + id + ".zip");
            ad.put("impression_url", URL + "/impression/" + id);
            data.put(ad);
        }
        return new JSONObject().put("status", 0).put("data", data);
    }

    private byte[] archive(String id) throws IOException {
        File zip = new File(folder, id + ".zip");
        if (zip.exists()) {
            return Files.readAllBytes(zip.toPath());
        }
        File[] files = new File(folder, id).listFiles();
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File file : files) {
                ZipEntry entry = new ZipEntry(id + "/" + file.getName());
                // A fixed time, so that the same files give the same archive and md5.
                entry.setTime(0);
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
