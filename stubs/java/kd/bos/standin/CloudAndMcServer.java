/*
 * Stand-in for two servers that are not here: the license cloud (user sync and phone activation,
 * at the setting cloud.server.url) and the management centre (tenant type, at mc.server.url).
 * One HTTP server on 127.0.0.1 answers the requests the license service makes, each signature
 * checked as the service makes it. A code asked for is printed here in place of a text message.
 *
 * Start: CloudAndMcServer <port, 0 for any free one> <client id> <client secret> [tenant=type ...]
 */
package kd.bos.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.login.utils.TransferUtil;

public class CloudAndMcServer {

    /** The users the sync posted, by uid (a new user, uid 0, by its number). */
    public final Map<Object, JSONObject> users = new ConcurrentHashMap<>();

    /** The last code issued to a uid and phone ("uid phone"). */
    public final Map<String, String> codes = new ConcurrentHashMap<>();

    public final HttpServer server;

    private final String clientId;

    /** The secret the cloud holds for the client; its operator may change it. */
    public volatile String clientSecret;

    private final Map<String, String> tenantTypes;

    private final SecureRandom random = new SecureRandom();

    public CloudAndMcServer(int port, String clientId, String clientSecret, Map<String, String> tenantTypes) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.tenantTypes = tenantTypes;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/clouderp/account/users/sync", exchange -> answer(exchange, this::sync));
        server.createContext("/clouderp/account/vcode", exchange -> answer(exchange, this::issueCode));
        server.createContext("/clouderp/account/vcode/verifying", exchange -> answer(exchange, this::verifyCode));
        server.createContext("/kapi/app/mc/getlicensebytenantid", exchange -> answer(exchange, this::tenantType));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> tenantTypes = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] tenant = args[i].split("=", 2);
            tenantTypes.put(tenant[0], tenant[1]);
        }
        CloudAndMcServer standIn = new CloudAndMcServer(Integer.parseInt(args[0]), args[1], args[2], tenantTypes);
        String url = "http://127.0.0.1:" + standIn.server.getAddress().getPort();
        System.out.println("cloud.server.url=" + url + "/");
        System.out.println("mc.server.url=" + url);
    }

    /** POST users/sync?client_id&timestamp&signiture, body {"users": [...]}. */
    private String sync(Map<String, String> query, String body) {
        if (!signed(query, query.get("timestamp"))) {
            return refusal(40001, "bad signature");
        }
        JSONArray posted = JSON.parseObject(body).getJSONArray("users");
        for (int i = 0; i < posted.size(); i++) {
            JSONObject user = posted.getJSONObject(i);
            long uid = user.getLongValue("uid");
            users.put(uid != 0 ? uid : user.getString("mid"), user);
        }
        System.out.println("cloud: holds " + users.size() + " users");
        return "{\"errcode\":0}";
    }

    /** GET vcode?client_id&uid&prod_inst_code&timestamp&phone&signiture. */
    private String issueCode(Map<String, String> query, String body) {
        if (!signed(query, query.get("uid") + query.get("prod_inst_code") + query.get("phone") + query.get("timestamp"))) {
            return refusal(40001, "bad signature");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(query.get("uid") + " " + query.get("phone"), code);
        System.out.println("cloud: code " + code + " for phone " + query.get("phone"));
        return "{\"errcode\":0,\"resend_in\":90}";
    }

    /** GET vcode/verifying?client_id&uid&prod_inst_code&vcode&timestamp&phone&signiture; a code serves once. */
    private String verifyCode(Map<String, String> query, String body) {
        if (!signed(query, query.get("uid") + query.get("prod_inst_code") + query.get("phone") + query.get("vcode") + query.get("timestamp"))) {
            return refusal(40001, "bad signature");
        }
        return codes.remove(query.get("uid") + " " + query.get("phone"), query.get("vcode")) ? "{\"errcode\":0}" : refusal(40002, "wrong code");
    }

    /** GET /kapi/app/mc/getlicensebytenantid?tenantId. */
    private String tenantType(Map<String, String> query, String body) {
        String type = tenantTypes.get(query.get("tenantId"));
        if (type == null) {
            return "{\"errorcode\":404,\"message\":\"unknown tenant\"}";
        }
        return JSON.toJSONString(Map.of("errorcode", 100, "data", List.of(Map.of("content", Map.of("tenantType", type)))));
    }

    private boolean signed(Map<String, String> query, String signedText) {
        return TransferUtil.sha1(clientId + clientSecret + signedText).equals(query.get("signiture"));
    }

    private static String refusal(int errcode, String description) {
        return JSON.toJSONString(Map.of("errcode", errcode, "description", description));
    }

    private static void answer(HttpExchange exchange, BiFunction<Map<String, String>, String, String> handler) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        byte[] out = handler.apply(query, new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
