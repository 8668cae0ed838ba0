// Stand-in for the game's servers, which can't be had here: the config server of privacyactivity,
// the login check and payment sign of Sdk, and the account server of CommonUtil's certification
// calls. One small HTTP server on 127.0.0.1 (com.sun.net.httpserver) for tests and the start; it
// keeps its accounts' birthdays in memory.
package com.kx.stubs;

import com.kx.androidsdk.CommonMD5Util;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameServer {
    private final HttpServer server;
    private final Map<String, String> birthdays = new ConcurrentHashMap<String, String>();

    /** Listens on 127.0.0.1 at the given port, or at a free one for 0. */
    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The config folder, for the launcher's config server setting. */
    public String getServerListUrl() {
        return "http://127.0.0.1:" + getPort() + "/serverlist/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Records the account's identity check: its birthday (yyyy-MM-dd). */
    public void certify(String umid, String birthday) {
        birthdays.put(umid, birthday);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = parse("POST".equals(exchange.getRequestMethod()) ? body : exchange.getRequestURI().getRawQuery());
        String type = "text/plain; charset=UTF-8";
        String reply;
        if (path.matches("/serverlist/arealist_[^_/]+_[^_/]+\\.xml")) {
            type = "application/xml; charset=UTF-8";
            reply = config();
        } else if (path.equals("/serverlist/notice.html") || path.equals("/serverlist/privacy.html")) {
            type = "text/html; charset=UTF-8";
            reply = "<html><body><h1>" + path.substring(12) + "</h1></body></html>";
        } else if (path.equals("/sdk/login/dangle")) {
            reply = loginCheck(params);
        } else if (path.equals("/sdk/genSign/dangle")) {
            reply = CommonMD5Util.getMD5(body);
        } else if (path.equals("/sdk/sdk.login.go")) {
            reply = okOrFail(params, "username");
        } else if (path.equals("/sdk/local.faceid.go")) {
            reply = okOrFail(params, "idcard");
        } else if (path.equals("/sdk/local.monthlystat.go")) {
            reply = okOrFail(params, "userid");
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String config() {
        String base = getServerListUrl();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<arealist>\n"
                + "  <area><id>1</id><name>S1</name></area>\n"
                + "  <sdkconfig>\n"
                + "    <notice>" + base + "notice.html</notice>\n"
                + "    <privacy>" + base + "privacy.html</privacy>\n"
                + "    <privacy_version>2</privacy_version>\n"
                + "    <appid>1001</appid>\n"
                + "    <supportfaceid>false</supportfaceid>\n"
                + "    <supportcharge>true</supportcharge>\n"
                + "  </sdkconfig>\n</arealist>\n";
    }

    /** ok:umid:userId:game token:time#{certification}, or fail:token without a token. */
    private String loginCheck(Map<String, String> params) {
        String umid = params.get("umid");
        String token = params.get("token");
        if (token == null || token.isEmpty()) {
            return "fail:token";
        }
        long time = System.currentTimeMillis() / 1000;
        String birthday = birthdays.get(umid);
        int age = birthday == null ? 0 : Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        String certification = String.format("{\"is_adult\":\"%s\",\"is_certified\":\"%s\",\"age\":\"%d\",\"birthday\":\"%s\"}",
                age >= 18 ? "1" : "0", birthday == null ? "0" : "1", age, birthday == null ? "" : birthday);
        return "ok:" + umid + ":dl_" + umid + ":" + CommonMD5Util.getMD5(umid + token + time) + ":" + time + "#" + certification;
    }

    private static String okOrFail(Map<String, String> params, String key) {
        String value = params.get(key);
        return value == null || value.isEmpty() ? "fail:" + key : "ok:" + value;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }
}
