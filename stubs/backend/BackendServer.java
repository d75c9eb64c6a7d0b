// Stand-in for the app's backend server: the endpoints of config.Urls on a small JDK HTTPS server
// (its key made by build-resources.sh), state kept in memory, buyers read from buyers.json beside this file.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    /** Buyer registry file, relative to the project root. */
    public static final String BUYERS_FILE = "stubs/backend/buyers.json";
    /** TLS key store (made by build-resources.sh), relative to the project root, and its password. */
    private static final String KEY_FILE = "target/backend.p12";
    private static final char[] KEY_PASSWORD = "backend".toCharArray();
    /** Buyers within this many km of a new order respond to it. */
    private static final double RESPOND_KM = 10;
    private static final int PAGE_SIZE = 10;
    // 0 waiting for a buyer; 2 completed, 3 buyer confirmed, 4 cancelled (as the app's OrderItem)
    private static final int WAITING = 0, COMPLETED = 2, STARTED = 3, CANCELLED = 4;
    // errCode of every failure but an unknown (101) or expired (100) token
    private static final int ERR_OTHER = 1;

    static class Buyer {
        String buyerId, name, phoneNumber, header, title, kind, idPhoto, address;
        int score, orderSuccess;
        double latitude, longitude;
    }

    static class Seller {
        String phone, pushId, cityCode;
    }

    static class Token {
        String phone;
        long expiresAt;
    }

    static class Order {
        String orderId, sellerPhone, cancelReason;
        double latitude, longitude, price;
        int type, category, score;
        long createTime, appointTime;
        boolean appraised;
        List<String> photos = new ArrayList<String>(), audios = new ArrayList<String>();
        // orderBuyerId -> buyer, in the order they responded
        Map<String, Buyer> responders = new LinkedHashMap<String, Buyer>();
        Buyer buyer;
        JsonObject request; // what the app sent, for copyOrder
        String host;
    }

    private final HttpsServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final List<Buyer> buyers;
    private final Map<String, Seller> sellers = new HashMap<String, Seller>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Token> accessTokens = new HashMap<String, Token>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    private long tokenLifetime = 2 * 60 * 60 * 1000L;
    private int newestVersion = 1;
    private String versionRemark = "";
    private long nextId = 1000;

    private BackendServer(int port) throws IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(BUYERS_FILE), StandardCharsets.UTF_8)) {
            buyers = gson.fromJson(r, new TypeToken<List<Buyer>>() {}.getType());
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (InputStream in = Files.newInputStream(Paths.get(KEY_FILE))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
    }

    /** Starts the server on 127.0.0.1:port, HTTPS (tests use this). */
    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer(port);
        s.server.start();
        System.out.println("[backend] listening on 127.0.0.1:" + port + ", " + s.buyers.size() + " buyers");
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Lifetime of access tokens issued from now on, in milliseconds. */
    public synchronized void setTokenLifetime(long millis) {
        tokenLifetime = millis;
    }

    /** The last code "sent" to this phone number (null if none is pending). */
    public synchronized String lastCode(String phoneNumber) {
        return codes.get(phoneNumber);
    }

    /** The pushId this seller last sent (null if none). */
    public synchronized String pushId(String phoneNumber) {
        Seller s = sellers.get(phoneNumber);
        return s == null ? null : s.pushId;
    }

    /** This seller's orders as orderDetail gives them, oldest first (read-only, for tests). */
    public synchronized List<JsonObject> ordersOf(String phoneNumber) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (Order o : orders.values()) {
            if (o.sellerPhone.equals(phoneNumber)) list.add(orderJson(o));
        }
        return list;
    }

    /** The version versionCheck answers with. */
    public synchronized void setNewestVersion(int versionCode, String remark) {
        newestVersion = versionCode;
        versionRemark = remark;
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
        if (args.length > 1) {
            s.setNewestVersion(Integer.parseInt(args[1]), args.length > 2 ? args[2] : "");
        }
        if (args.length > 3) {
            s.setTokenLifetime(Long.parseLong(args[3]) * 1000);
        }
    }

    // ---- HTTP plumbing ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = "https://" + ex.getRequestHeaders().getFirst("Host");
        try {
            if (path.startsWith("/files/")) {
                String name = path.substring("/files/".length());
                String type = name.endsWith(".amr") ? "audio/amr" : URLConnection.guessContentTypeFromName(name);
                if (files.containsKey(name)) {
                    send(ex, 200, type != null ? type : "application/octet-stream", files.get(name));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            byte[] body = ex.getRequestBody().readAllBytes();
            JsonObject out;
            if (path.equals("/open/uploadPic")) {
                out = uploadPic(ex.getRequestHeaders().getFirst("Content-Type"), body, host);
            } else {
                String form = "GET".equals(ex.getRequestMethod())
                        ? ex.getRequestURI().getRawQuery() : new String(body, StandardCharsets.UTF_8);
                out = dispatch(path, formValue(form), host);
            }
            if (out == null) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /** The JSON held by form field "value" (empty object when absent). */
    private static JsonObject formValue(String form) throws IOException {
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals("value")) {
                    String json = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    return JsonParser.parseString(json).getAsJsonObject();
                }
            }
        }
        return new JsonObject();
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", true);
        return o;
    }

    private static JsonObject fail(String errMsg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", false);
        o.addProperty("errMsg", errMsg);
        o.addProperty("errCode", ERR_OTHER);
        return o;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        String s = str(o, key);
        return s.isEmpty() ? Double.NaN : Double.parseDouble(s);
    }

    // ---- endpoints ----

    private JsonObject dispatch(String path, JsonObject in, String host) {
        if (path.equals("/open/checkcode")) return checkcode(in);
        if (path.equals("/open/seller/login")) return login(in);
        if (path.equals("/open/token/refresh")) return refresh(in);
        if (path.startsWith("/open/versionCheck/")) return versionCheck(host);
        if (!path.startsWith("/app/seller/")) return null;

        // every /app/ call carries the access token
        Token token = accessTokens.get(str(in, "accessToken"));
        if (token == null) {
            JsonObject o = fail("无效的登录凭证");
            o.addProperty("errCode", 101);
            return o;
        }
        if (System.currentTimeMillis() >= token.expiresAt) {
            JsonObject o = fail("登录凭证已过期");
            o.addProperty("errCode", 100);
            return o;
        }
        Seller seller = sellers.get(token.phone);
        switch (path.substring("/app/seller/".length())) {
            case "updateUserInfo": return updateUserInfo(seller, in);
            case "buyerList": return buyerList(in);
            case "saveOrder": return saveOrder(seller, in, host);
            case "orderBuyerList": return orderBuyerList(seller, in);
            case "confirmBuyer": return confirmBuyer(seller, in);
            case "appraise": return appraise(seller, in);
            case "cancelOrder": return cancelOrder(seller, in);
            case "deleteOrder": return deleteOrder(seller, in);
            case "copyOrder": return copyOrder(seller, in);
            case "orderList": return orderList(seller, in);
            case "orderDetail": return orderDetail(seller, in);
            default: return null;
        }
    }

    private JsonObject checkcode(JsonObject in) {
        String phone = str(in, "phoneNumber");
        if (!phone.matches("1\\d{10}")) {
            return fail("手机号码格式不正确");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        // in place of an SMS
        System.out.println("[backend] SMS to " + phone + ": 验证码 " + code);
        return ok();
    }

    private JsonObject login(JsonObject in) {
        String phone = str(in, "phoneNumber");
        String code = codes.get(phone);
        if (code == null || !code.equals(str(in, "verifyCode"))) {
            return fail("验证码错误");
        }
        codes.remove(phone);
        Seller seller = sellers.get(phone);
        if (seller == null) {
            seller = new Seller();
            seller.phone = phone;
            sellers.put(phone, seller);
        }
        updateUserInfo(seller, in);
        return issueTokens(phone);
    }

    private JsonObject refresh(JsonObject in) {
        String phone = refreshTokens.remove(str(in, "refreshToken"));
        if (phone == null) {
            return fail("登录已失效，请重新登录");
        }
        return issueTokens(phone);
    }

    private JsonObject issueTokens(String phone) {
        Token t = new Token();
        t.phone = phone;
        t.expiresAt = System.currentTimeMillis() + tokenLifetime;
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, t);
        refreshTokens.put(refresh, phone);
        JsonObject o = ok();
        o.addProperty("accessToken", access);
        o.addProperty("refreshToken", refresh);
        return o;
    }

    private JsonObject versionCheck(String host) {
        JsonObject o = ok();
        o.addProperty("versionCode", newestVersion);
        o.addProperty("remark", versionRemark);
        o.addProperty("appUrl", host + "/files/seller-" + newestVersion + ".apk");
        return o;
    }

    private JsonObject updateUserInfo(Seller seller, JsonObject in) {
        if (in.has("pushId")) seller.pushId = str(in, "pushId");
        if (in.has("cityCode")) seller.cityCode = str(in, "cityCode");
        return ok();
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0088 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private List<Buyer> buyersWithin(double lat, double lng, double km) {
        List<Buyer> list = new ArrayList<Buyer>();
        for (Buyer b : buyers) {
            if (distanceKm(lat, lng, b.latitude, b.longitude) <= km) {
                list.add(b);
            }
        }
        return list;
    }

    private JsonObject buyerList(JsonObject in) {
        JsonArray data = new JsonArray();
        for (Buyer b : buyersWithin(num(in, "latitude"), num(in, "longitude"), num(in, "distance"))) {
            data.add(gson.toJsonTree(b));
        }
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    private JsonObject uploadPic(String contentType, byte[] body, String host) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return fail("没有上传文件");
        }
        byte[] delim = ("--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        JsonArray data = new JsonArray();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the delimiter and its CRLF
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int fn = head.indexOf("filename=\"");
            if (fn >= 0) {
                String name = head.substring(fn + 10, head.indexOf('"', fn + 10));
                // stored as <id>.<extension>, served back at /files/<id>.<extension>
                String id = (nextId++) + (name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')).toLowerCase() : "");
                files.put(id, Arrays.copyOfRange(body, headEnd + 4, next - 2)); // the part ends with CRLF
                JsonObject item = new JsonObject();
                item.addProperty("id", id);
                item.addProperty("url", host + "/files/" + id);
                data.add(item);
            }
            pos = next;
        }
        if (data.size() == 0) {
            return fail("没有上传文件");
        }
        JsonObject o = ok();
        o.add("data", data);
        return o;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    /** File ids ("a,b,c") to the URLs they are served at; null when one is unknown. */
    private List<String> fileUrls(String ids, String host) {
        List<String> urls = new ArrayList<String>();
        for (String id : ids.split(",")) {
            if (id.isEmpty()) continue;
            if (!files.containsKey(id)) return null;
            urls.add(host + "/files/" + id);
        }
        return urls;
    }

    private JsonObject saveOrder(Seller seller, JsonObject in, String host) {
        Order o = new Order();
        o.photos = fileUrls(str(in, "photo"), host);
        o.audios = fileUrls(str(in, "audio"), host);
        if (o.photos == null || o.audios == null) {
            return fail("上传的文件不存在");
        }
        if (str(in, "address").isEmpty() || Double.isNaN(num(in, "sellerLatitude"))) {
            return fail("请填写取货地址");
        }
        o.latitude = num(in, "sellerLatitude");
        o.longitude = num(in, "sellerLongitude");
        o.type = str(in, "type").isEmpty() ? 1 : Integer.parseInt(str(in, "type"));
        o.appointTime = str(in, "appointTime").isEmpty() ? System.currentTimeMillis() : Long.parseLong(str(in, "appointTime"));
        o.request = in;
        o.host = host;
        // a new waiting order; the buyers near it respond
        o.orderId = String.valueOf(nextId++);
        o.sellerPhone = seller.phone;
        o.category = WAITING;
        o.createTime = System.currentTimeMillis();
        for (Buyer b : buyersWithin(o.latitude, o.longitude, RESPOND_KM)) {
            o.responders.put(o.orderId + "-" + b.buyerId, b);
        }
        orders.put(o.orderId, o);
        System.out.println("[backend] order " + o.orderId + " from " + seller.phone + ", " + o.responders.size() + " buyers respond");
        JsonObject r = ok();
        r.addProperty("orderId", o.orderId);
        return r;
    }

    private Order sellersOrder(Seller seller, String orderId) {
        Order o = orders.get(orderId);
        return o != null && o.sellerPhone.equals(seller.phone) ? o : null;
    }

    private JsonObject orderBuyerList(Seller seller, JsonObject in) {
        Order o = sellersOrder(seller, str(in, "orderId"));
        if (o == null) {
            return fail("订单不存在");
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<String, Buyer> e : o.responders.entrySet()) {
            JsonObject b = gson.toJsonTree(e.getValue()).getAsJsonObject();
            b.addProperty("orderBuyerId", e.getKey());
            data.add(b);
        }
        JsonObject r = ok();
        r.add("data", data);
        return r;
    }

    private JsonObject confirmBuyer(Seller seller, JsonObject in) {
        String orderBuyerId = str(in, "orderBuyerId");
        int dash = orderBuyerId.indexOf('-');
        Order o = dash < 0 ? null : sellersOrder(seller, orderBuyerId.substring(0, dash));
        Buyer b = o == null ? null : o.responders.get(orderBuyerId);
        if (b == null) {
            return fail("该买家未响应此订单");
        }
        if (o.category != WAITING) {
            return fail("订单已不能选择买家");
        }
        o.buyer = b;
        o.category = STARTED;
        return ok();
    }

    private JsonObject appraise(Seller seller, JsonObject in) {
        Order o = sellersOrder(seller, str(in, "orderId"));
        if (o == null || o.category != STARTED) {
            return fail(o == null ? "订单不存在" : "订单不在进行中");
        }
        o.score = (int) num(in, "score");
        o.price = num(in, "price");
        o.appraised = true;
        o.category = COMPLETED;
        o.buyer.orderSuccess++;
        return ok();
    }

    private JsonObject cancelOrder(Seller seller, JsonObject in) {
        Order o = sellersOrder(seller, str(in, "orderId"));
        if (o == null || (o.category != WAITING && o.category != STARTED)) {
            return fail(o == null ? "订单不存在" : "订单已结束，不能取消");
        }
        o.cancelReason = str(in, "cancelReason");
        o.category = CANCELLED;
        return ok();
    }

    private JsonObject deleteOrder(Seller seller, JsonObject in) {
        Order o = sellersOrder(seller, str(in, "orderId"));
        if (o == null) {
            return fail("订单不存在");
        }
        orders.remove(o.orderId);
        return ok();
    }

    private JsonObject copyOrder(Seller seller, JsonObject in) {
        Order src = sellersOrder(seller, str(in, "orderId"));
        if (src == null) {
            return fail("订单不存在");
        }
        // the copy is made from what the app sent for the original
        return saveOrder(seller, src.request, src.host);
    }

    private JsonObject orderList(Seller seller, JsonObject in) {
        int category = str(in, "category").isEmpty() ? 1 : Integer.parseInt(str(in, "category"));
        int page = str(in, "page").isEmpty() ? 1 : Math.max(1, Integer.parseInt(str(in, "page")));
        List<Order> mine = new ArrayList<Order>();
        for (Order o : orders.values()) {
            // an order is listed once a buyer was confirmed for it
            if (o.sellerPhone.equals(seller.phone) && o.buyer != null && (category == 1 || o.category == category)) {
                mine.add(0, o); // newest first
            }
        }
        JsonArray data = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(mine.size(), page * PAGE_SIZE); i++) {
            data.add(orderJson(mine.get(i)));
        }
        JsonObject r = ok();
        r.add("data", data);
        r.addProperty("totalPage", (mine.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        r.addProperty("currPage", page);
        return r;
    }

    private JsonObject orderDetail(Seller seller, JsonObject in) {
        Order o = sellersOrder(seller, str(in, "orderId"));
        if (o == null) {
            return fail("订单不存在");
        }
        JsonObject r = orderJson(o);
        r.addProperty("result", true);
        return r;
    }

    /** The order as the app's OrderItem reads it. */
    private JsonObject orderJson(Order o) {
        JsonObject j = new JsonObject();
        j.addProperty("orderId", o.orderId);
        j.addProperty("category", o.category);
        j.addProperty("type", o.type);
        j.addProperty("time", o.createTime);
        j.addProperty("appointTime", o.appointTime);
        j.addProperty("title", str(o.request, "title"));
        j.addProperty("sellerAddress", str(o.request, "address"));
        j.addProperty("sellerLatitude", o.latitude);
        j.addProperty("sellerLongitude", o.longitude);
        j.addProperty("sellerPhoneNumber", str(o.request, "phoneNumber"));
        j.addProperty("kind", str(o.request, "kind"));
        j.addProperty("remark", str(o.request, "remark"));
        j.addProperty("city", str(o.request, "city"));
        j.add("photos", gson.toJsonTree(o.photos));
        if (!o.audios.isEmpty()) {
            j.add("audios", gson.toJsonTree(o.audios));
        }
        if (o.buyer != null) {
            j.addProperty("buyerName", o.buyer.name);
            j.addProperty("buyerTitle", o.buyer.title);
            j.addProperty("buyerAddress", o.buyer.address);
            j.addProperty("buyerPhoneNumber", o.buyer.phoneNumber);
            j.addProperty("buyerHeader", o.buyer.header);
            j.addProperty("buyerLatitude", o.buyer.latitude);
            j.addProperty("buyerLongitude", o.buyer.longitude);
        }
        j.addProperty("cancelReason", o.cancelReason == null ? "" : o.cancelReason);
        j.addProperty("appraiseState", o.appraised);
        j.addProperty("appraiseScore", o.score);
        if (o.appraised) {
            j.addProperty("price", o.price);
        }
        return j;
    }
}
