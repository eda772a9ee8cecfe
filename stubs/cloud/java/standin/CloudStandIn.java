// Stand-in for the app's cloud server ("Cloud Connect" API + TCP sync notifier), which cannot be had here.
// Plain JDK HTTP server on 127.0.0.1 (default port 8787, the app's api_url) and a notifier socket (default 8788),
// keeping members, sync transactions, templates, transfers etc. in memory. Notifications and system calendars come
// from stubs/cloud/cloud-data.json. Billing answers unpaid: no receipts, no coupons, expiry = the 30-day trial.
// No mail is sent: verification links and password-reset codes are printed; sync and profile answer 480 until verified.
// Use: CloudStandIn.start(8787, 8788) ... stop(); or run main() [apiPort notifierPort] for manual runs.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CloudStandIn {
    static final int SYNC_DATA_VERSION = 3;
    static final int PAGE_SIZE = 100;
    static final DateTimeFormatter SYSTEM_DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String DATA_FILE = System.getProperty("cloudStandIn.data", "stubs/cloud/cloud-data.json");

    static class Member {
        long id;
        String uuid, name, email, password, referralCode, department, resetCode;
        String verificationToken; // null once the email is verified
        LocalDateTime installationDate;
        final List<String> fcmTokens = new ArrayList<>();
    }

    static class Transaction {
        long id;
        String type, uuid, date, deviceToken, operation;
        JsonObject data;
        boolean deleted;
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<Long, Member> members = new HashMap<>();
    private final Map<String, Long> authKeys = new HashMap<>();
    private final Map<Long, List<Transaction>> transactions = new HashMap<>();
    private final List<JsonObject> templates = new ArrayList<>();
    private final List<Map<String, String>> tradeRequests = new ArrayList<>();
    private final List<Map<String, Object>> supportRequests = new ArrayList<>();
    private final Map<String, JsonObject> transfers = new HashMap<>();
    private final Map<Long, List<Object[]>> notifierClients = new HashMap<>(); // member -> {deviceToken, socket}
    private long nextMemberId = 1, nextTransactionId = 1, nextTemplateId = 1;
    private final JsonObject data;
    private HttpServer server;
    private ServerSocket notifier;
    private ExecutorService executor;

    private CloudStandIn() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static CloudStandIn start(int port, int notifierPort) throws IOException {
        CloudStandIn s = new CloudStandIn();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        s.executor = Executors.newCachedThreadPool();
        s.server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        s.server.createContext("/", s::handle);
        s.server.setExecutor(s.executor);
        s.server.start();
        s.notifier = new ServerSocket(notifierPort, 50, loopback);
        s.executor.execute(s::acceptNotifierClients);
        log("listening on http://127.0.0.1:" + port + "/ and notifier port " + notifierPort);
        return s;
    }

    public static CloudStandIn start() throws IOException { return start(8787, 8788); }

    public void stop() {
        server.stop(0);
        try { notifier.close(); } catch (IOException ignored) { }
        synchronized (notifierClients) {
            for (List<Object[]> clients : notifierClients.values())
                for (Object[] c : clients) try { ((Socket) c[1]).close(); } catch (IOException ignored) { }
        }
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8787, args.length > 1 ? Integer.parseInt(args[1]) : 8788);
    }

    static void log(String message) { System.out.println("[cloud stand-in] " + message); }

    // ---- HTTP plumbing ----

    static class Reply extends RuntimeException {
        final int status;
        final String body;
        Reply(int status, String body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    /** The app's 422 form: {"field":[{"message":"..."}]}. */
    static Reply invalid(String field, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonArray list = new JsonArray();
        list.add(error);
        JsonObject body = new JsonObject();
        body.add(field, list);
        return new Reply(422, body.toString());
    }

    class Request {
        final HttpExchange exchange;
        final Map<String, String> query = new HashMap<>();
        final Map<String, byte[]> fields = new HashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            parseUrlEncoded(exchange.getRequestURI().getRawQuery(), query);
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), fields);
            } else {
                Map<String, String> form = new HashMap<>();
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
                form.forEach((k, v) -> fields.put(k, v.getBytes(StandardCharsets.UTF_8)));
            }
        }

        String field(String name) {
            byte[] value = fields.get(name);
            return value == null ? null : new String(value, StandardCharsets.UTF_8);
        }

        String required(String name, String label) {
            String value = field(name);
            if (value == null || value.trim().isEmpty()) throw invalid(name, "The " + label + " field is required.");
            return value.trim();
        }

        String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        /** The signed-in member named by X-AUTH-KEY, else the app's authentication failure (401). */
        Member member() {
            Long id = authKeys.get(header("X-AUTH-KEY"));
            if (id == null) throw new Reply(401, "{\"error\":\"Unauthenticated.\"}");
            return members.get(id);
        }

        /** The signed-in member, else 401; 480 while the member's email is not verified. */
        Member verifiedMember() {
            Member m = member();
            if (m.verificationToken != null) throw new Reply(480, "{\"error\":\"Email verification required.\"}");
            return m;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void parseUrlEncoded(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, byte[]> into) {
        String text = new String(body, StandardCharsets.ISO_8859_1); // byte-preserving
        String delimiter = "--" + boundary;
        for (int start = text.indexOf(delimiter); start >= 0; ) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            String headers = text.substring(headersStart, headersEnd);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                into.put(name, text.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1));
            }
            start = next + 2;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body;
        try {
            Request request = new Request(exchange);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            JsonElement result;
            synchronized (this) {
                result = route(route, request);
            }
            status = 200;
            body = result.toString();
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            body = "{\"error\":\"" + e + "\"}";
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JsonElement route(String route, Request r) {
        switch (route) {
            case "POST members/register": return register(r);
            case "POST members/authenticate": return authenticate(r);
            case "POST members/send-verification-email": return sendVerificationLink(r.member());
            case "GET members/verify-email": return verifyEmail(r);
            case "POST members/send-password-reset-code": return sendResetCode(r);
            case "POST members/verify-password-reset-code": memberWithResetCode(r); return new JsonObject();
            case "POST members/reset-password": return resetPassword(r);
            case "GET members/profile": return profile(r.verifiedMember());
            case "POST members/join-department": return joinDepartment(r);
            case "POST members/leave-department": r.member().department = null; return new JsonObject();
            case "GET members/department-members": return departmentMembers(r.member());
            case "POST members/send-trade-request": return tradeRequest(r);
            case "GET members/department-shift-schedules": return listTemplates(r);
            case "POST members/department-shift-schedules": return storeTemplate(r);
            case "POST members/register-fcm-token": return registerFcmToken(r);
            case "GET members/coupons": r.member(); return object("coupons", new JsonArray());
            case "POST members/coupon": r.member(); throw invalid("coupon_code", "The coupon code is invalid.");
            case "POST members/subscription/receipt": r.member(); throw invalid("receipt", "The purchase could not be verified.");
            case "POST members/subscription/receipts": return submitReceipts(r);
            case "POST process_billing_transaction": return processBillingTransaction(r);
            case "POST submit_support_request": return supportRequest(r);
            case "GET notifications": return object("notifications", data.get("notifications"));
            case "GET system_calendars": return object("calendars", data.get("system_calendars"));
            case "POST create_calendar_transfer": return createTransfer(r);
            case "GET get_calendar_transfer": return getTransfer(r);
            case "POST sync": return push(r);
            case "GET sync": return pull(r);
            default: throw new Reply(404, "{\"error\":\"Not found.\"}");
        }
    }

    static JsonObject object(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private String randomCode(int length, String alphabet) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    // ---- members ----

    private Member memberByEmail(String email) {
        for (Member m : members.values()) if (m.email.equalsIgnoreCase(email)) return m;
        return null;
    }

    /** auth_key plus member.data.{id,email}, as the sign-in screens read it. */
    private JsonObject signedIn(Member m) {
        String key = randomCode(40, "0123456789abcdef");
        authKeys.put(key, m.id);
        JsonObject memberData = new JsonObject();
        memberData.addProperty("id", m.id);
        memberData.addProperty("email", m.email);
        JsonObject reply = object("member", object("data", memberData));
        reply.addProperty("auth_key", key);
        return reply;
    }

    private JsonObject register(Request r) {
        String name = r.required("name", "name");
        String email = r.required("email", "email");
        String password = r.required("password", "password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "The email must be a valid email address.");
        if (memberByEmail(email) != null) throw invalid("email", "The email has already been taken.");
        String referral = r.field("referral_code");
        Member referrer = null;
        if (referral != null && !referral.trim().isEmpty()) {
            for (Member m : members.values()) if (m.referralCode.equalsIgnoreCase(referral.trim())) referrer = m;
            if (referrer == null) throw invalid("referral_code", "The referral code is invalid.");
        }
        Member m = new Member();
        m.id = nextMemberId++;
        m.uuid = java.util.UUID.randomUUID().toString();
        m.name = name;
        m.email = email;
        m.password = password;
        m.referralCode = randomCode(8, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789");
        m.verificationToken = randomCode(32, "0123456789abcdef");
        members.put(m.id, m);
        return signedIn(m);
    }

    private JsonObject authenticate(Request r) {
        Member m = memberByEmail(String.valueOf(r.field("email")).trim());
        if (m == null || !m.password.equals(r.field("password"))) throw new Reply(404, "{\"error\":\"Invalid credentials.\"}");
        return signedIn(m);
    }

    /** There is no mail here: the link that verifies the member is printed; 410 once verified. */
    private JsonObject sendVerificationLink(Member m) {
        if (m.verificationToken == null) throw new Reply(410, "{\"error\":\"Already verified.\"}");
        log("verification link for " + m.email + ": http://127.0.0.1:" + server.getAddress().getPort()
                + "/members/verify-email?token=" + m.verificationToken + " (no mail is sent here)");
        return new JsonObject();
    }

    private JsonObject verifyEmail(Request r) {
        for (Member m : members.values())
            if (m.verificationToken != null && m.verificationToken.equals(r.query.get("token"))) {
                m.verificationToken = null;
                return object("verified", new JsonPrimitive(m.email));
            }
        throw new Reply(404, "{\"error\":\"Unknown or used verification link.\"}");
    }

    private JsonObject sendResetCode(Request r) {
        Member m = memberByEmail(r.required("email", "email"));
        if (m == null) throw new Reply(404, "{\"error\":\"Not registered.\"}");
        m.resetCode = randomCode(6, "0123456789");
        log("password reset code for " + m.email + ": " + m.resetCode + " (no mail is sent here)");
        return new JsonObject();
    }

    private Member memberWithResetCode(Request r) {
        Member m = memberByEmail(r.required("email", "email"));
        String code = r.field("reset_code");
        if (m == null || m.resetCode == null || !m.resetCode.equals(code == null ? null : code.trim()))
            throw new Reply(404, "{\"error\":\"Invalid code.\"}");
        return m;
    }

    private JsonObject resetPassword(Request r) {
        Member m = memberWithResetCode(r);
        m.password = r.required("password", "password");
        m.resetCode = null;
        return signedIn(m);
    }

    private JsonObject profile(Member m) {
        JsonObject memberData = new JsonObject();
        memberData.addProperty("referral_code", m.referralCode);
        if (m.department != null) {
            JsonObject department = new JsonObject();
            department.addProperty("department_name", m.department);
            department.addProperty("is_approved", true);
            memberData.add("department", department);
        } else {
            memberData.add("department", null);
        }
        return object("member", object("data", memberData));
    }

    /** The department is named by the email the member gives; with no mail here, joining takes effect at once. */
    private JsonObject joinDepartment(Request r) {
        Member m = r.member();
        String email = r.required("email", "email");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw invalid("email", "The email must be a valid email address.");
        m.department = email.toLowerCase();
        log("member " + m.id + " joined department " + m.department + " (no mail is sent here)");
        return new JsonObject();
    }

    private JsonObject departmentMembers(Member m) {
        JsonArray list = new JsonArray();
        for (Member other : members.values()) {
            if (other == m || m.department == null || !m.department.equals(other.department)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("uuid", other.uuid);
            o.addProperty("name", other.name);
            o.addProperty("id", other.id);
            list.add(o);
        }
        return object("members", list);
    }

    private JsonObject tradeRequest(Request r) {
        Member m = r.member();
        Map<String, String> trade = new HashMap<>();
        for (String f : new String[]{"source_calendar_uuid", "source_trade_event_type_uuid", "target_member_id", "trade_direction",
                "date", "hours", "trade_back_date", "trade_back_hours"}) trade.put(f, r.field(f));
        r.required("date", "date");
        String target = trade.get("target_member_id");
        if (target != null && !target.isEmpty()) {
            Member other = members.get(Long.parseLong(target));
            if (other == null || m.department == null || !m.department.equals(other.department))
                throw invalid("target_member_id", "The selected member is not in your department.");
        }
        trade.put("from_member_id", String.valueOf(m.id));
        tradeRequests.add(trade);
        log("trade request stored: " + trade);
        return new JsonObject();
    }

    private JsonObject registerFcmToken(Request r) {
        String token = r.required("token", "token");
        Long id = authKeys.get(r.header("X-AUTH-KEY"));
        if (id != null) members.get(id).fcmTokens.add(token);
        return new JsonObject();
    }

    // ---- shift schedule templates ----

    private JsonObject listTemplates(Request r) {
        r.member();
        JsonArray list = new JsonArray();
        templates.forEach(list::add);
        return object("templates", object("data", list));
    }

    private JsonObject storeTemplate(Request r) {
        r.member();
        JsonObject t = new JsonObject();
        t.addProperty("id", nextTemplateId++);
        t.addProperty("location", r.required("location", "location"));
        t.addProperty("type", r.required("type", "type"));
        t.addProperty("department_name", r.required("department_name", "department name"));
        t.addProperty("shift_pattern", r.required("shift_pattern", "shift pattern"));
        // Uploaded as "yyyy-MM-dd HH:mm:ss" UTC (local midnight); stored as that day's date, read back as "yyyy-MM-dd".
        LocalDateTime start = LocalDateTime.parse(r.required("start_date", "start date"), SYSTEM_DATE_TIME);
        t.addProperty("start_date", start.plusHours(12).toLocalDate().toString());
        // Uploaded as [{"name","color"}]; read back as {"<name>":{"name","color"}} in a string.
        String shiftTypeData = r.field("shift_type_data");
        if (shiftTypeData != null && !shiftTypeData.isEmpty()) {
            JsonObject byName = new JsonObject();
            for (JsonElement e : JsonParser.parseString(shiftTypeData).getAsJsonArray())
                byName.add(e.getAsJsonObject().get("name").getAsString(), e);
            t.addProperty("shift_type_data", byName.toString());
        }
        templates.add(t);
        return object("template", object("data", t));
    }

    // ---- billing: unpaid, trial only ----

    /** subscription_data for the member's trial, signed as CloudBillingAdapter checks it. */
    private JsonObject submitReceipts(Request r) {
        Member m = r.member();
        String deviceToken = String.valueOf(r.header("X-DEVICE-TOKEN"));
        if (!sha1(deviceToken + ":" + r.field("receipts")).equals(r.field("checksum")))
            throw invalid("checksum", "The receipts checksum is invalid.");
        LocalDateTime installed = LocalDateTime.parse(r.header("X-INSTALLATION-DATE"), SYSTEM_DATE_TIME);
        if (m.installationDate == null || installed.isBefore(m.installationDate)) m.installationDate = installed;
        JsonObject subscription = new JsonObject();
        subscription.addProperty("installation_date", SYSTEM_DATE_TIME.format(m.installationDate));
        subscription.addProperty("expiration_date", SYSTEM_DATE_TIME.format(m.installationDate.plusDays(30)));
        subscription.add("receipts", object("data", new JsonArray()));
        String subscriptionData = subscription.toString();
        JsonObject reply = new JsonObject();
        reply.addProperty("subscription_data", subscriptionData);
        reply.addProperty("checksum", sha1(subscriptionData + ":" + deviceToken));
        return reply;
    }

    /** A purchase cannot be verified with Google here: no receipts, the installation date the app sent. */
    private JsonObject processBillingTransaction(Request r) {
        String deviceToken = r.field("device_token");
        JsonObject reply = new JsonObject();
        reply.add("receipts", new JsonArray());
        reply.addProperty("device_token", deviceToken == null || deviceToken.isEmpty() ? r.header("X-DEVICE-TOKEN") : deviceToken);
        reply.addProperty("installation_date", r.header("X-INSTALLATION-DATE"));
        return reply;
    }

    // ---- support, transfers ----

    private JsonObject supportRequest(Request r) {
        Map<String, Object> request = new HashMap<>();
        for (String f : new String[]{"device_type", "device_token", "name", "email", "notes", "support_data"}) request.put(f, r.field(f));
        request.put("support_data_file", r.fields.get("support_data_file"));
        supportRequests.add(request);
        log("support request stored from " + request.get("email") + ": " + request.get("notes"));
        return new JsonObject();
    }

    private JsonObject createTransfer(Request r) {
        JsonObject database = JsonParser.parseString(r.required("database_json", "database json")).getAsJsonObject();
        if (!database.has("data") || !database.get("data").isJsonObject()) throw invalid("database_json", "The database json is invalid.");
        String code;
        do code = randomCode(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"); while (transfers.containsKey(code));
        transfers.put(code, database);
        return object("calendar_transfer", object("code", new com.google.gson.JsonPrimitive(code)));
    }

    private JsonObject getTransfer(Request r) {
        String code = r.query.get("code");
        JsonObject database = code == null ? null : transfers.get(code.trim().toUpperCase());
        if (database == null) throw new Reply(404, "{\"error\":\"Not found.\"}");
        return object("data", database.get("data"));
    }

    // ---- sync ----

    private void checkDataVersion(String version) {
        if (!String.valueOf(SYNC_DATA_VERSION).equals(version)) throw new Reply(409, "{\"error\":\"Data version mismatch.\"}");
    }

    private JsonObject push(Request r) {
        Member m = r.verifiedMember();
        checkDataVersion(r.field("data_version"));
        JsonObject pushed = JsonParser.parseString(r.required("data", "data")).getAsJsonObject();
        List<Transaction> list = transactions.computeIfAbsent(m.id, k -> new ArrayList<>());
        for (String kind : new String[]{"entities", "deleted"}) {
            if (!pushed.has(kind)) continue;
            for (JsonElement e : pushed.getAsJsonArray(kind)) {
                JsonObject o = e.getAsJsonObject();
                Transaction t = new Transaction();
                t.id = nextTransactionId++;
                t.type = o.get("entity_type").getAsString();
                t.uuid = o.get("entity_uuid").getAsString();
                t.date = SYSTEM_DATE_TIME.format(OffsetDateTime.parse(o.get("transaction_date").getAsString())
                        .withOffsetSameInstant(ZoneOffset.UTC));
                t.deviceToken = r.header("X-DEVICE-TOKEN");
                t.deleted = kind.equals("deleted");
                t.data = t.deleted || !o.get("transaction_data").isJsonObject() ? null : o.getAsJsonObject("transaction_data");
                boolean known = list.stream().anyMatch(x -> x.uuid.equals(t.uuid));
                t.operation = known ? "save" : "create";
                list.add(t);
            }
        }
        notifyOtherDevices(m.id, r.header("X-DEVICE-TOKEN"));
        return new JsonObject();
    }

    /** The member's transactions after last_transaction_id made by other devices, a page at a time. */
    private JsonObject pull(Request r) {
        Member m = r.verifiedMember();
        checkDataVersion(r.query.get("data_version"));
        long after = Long.parseLong(r.query.getOrDefault("last_transaction_id", "0"));
        String deviceToken = r.header("X-DEVICE-TOKEN");
        List<Transaction> pending = new ArrayList<>();
        for (Transaction t : transactions.getOrDefault(m.id, new ArrayList<>()))
            if (t.id > after && !java.util.Objects.equals(t.deviceToken, deviceToken)) pending.add(t);
        List<Transaction> page = pending.subList(0, Math.min(PAGE_SIZE, pending.size()));
        JsonArray entities = new JsonArray(), deleted = new JsonArray();
        long last = after;
        for (Transaction t : page) {
            JsonObject o = new JsonObject();
            o.addProperty("transaction_id", t.id);
            o.addProperty("entity_type", t.type);
            o.addProperty("entity_uuid", t.uuid);
            o.addProperty("transaction_date", t.date);
            if (t.deleted) {
                deleted.add(o);
            } else {
                o.add("transaction_data", t.data);
                o.addProperty("operation", t.operation);
                entities.add(o);
            }
            last = t.id;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("last_transaction_id", last);
        reply.addProperty("has_more_transactions", pending.size() > page.size());
        reply.add("entities", entities);
        reply.add("deleted", deleted);
        return reply;
    }

    // ---- notifier: "user:<id>:<deviceToken>\0" in, "sync\0" out ----

    private void acceptNotifierClients() {
        while (!notifier.isClosed()) {
            try {
                Socket socket = notifier.accept();
                executor.execute(() -> registerNotifierClient(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void registerNotifierClient(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            StringBuilder message = new StringBuilder();
            for (int c; (c = in.read()) > 0 && message.length() < 200; ) message.append((char) c);
            String[] parts = message.toString().split(":", 3);
            if (parts.length != 3 || !parts[0].equals("user")) { socket.close(); return; }
            long memberId = Long.parseLong(parts[1]);
            synchronized (notifierClients) {
                notifierClients.computeIfAbsent(memberId, k -> new ArrayList<>()).add(new Object[]{parts[2], socket});
            }
            log("notifier: member " + memberId + " device " + parts[2] + " connected");
            while (in.read() >= 0) { } // hold the connection until the client closes it
        } catch (IOException | NumberFormatException ignored) {
        }
        synchronized (notifierClients) {
            notifierClients.values().forEach(list -> list.removeIf(c -> c[1] == socket));
        }
        try { socket.close(); } catch (IOException ignored) { }
    }

    private void notifyOtherDevices(long memberId, String senderToken) {
        synchronized (notifierClients) {
            for (Object[] c : notifierClients.getOrDefault(memberId, new ArrayList<>())) {
                if (c[0].equals(senderToken)) continue;
                try {
                    OutputStream out = ((Socket) c[1]).getOutputStream();
                    out.write("sync\0".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException ignored) { }
            }
        }
    }
}
