/*
 * Stand-in for the POS SOAP service (ChiefPosService) that every PostAsync class calls; the real
 * service cannot be reached here. It speaks the protocol as the app writes and reads it: a SOAP
 * envelope whose receiveData holds the URL-encoded Base64 3DES form of <Trans>...</Trans>, and an
 * answer in the same envelope shape and namespace that carries <TransXML> with T3900/T3920 and
 * the fields each class reads. It works from its own state, seeded from pos-seed.txt beside this
 * file. Plain JDK only; no android.* class.
 */
package posservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class PosServer {

    public static final int PORT = 7080;
    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static State state;

    private PosServer() {}

    /**
     * Robolectric loads this class once per sandbox, but the port exists once per JVM: the copy
     * that serves registers this control under a system property, and the others hand their
     * reset and set calls to it.
     */
    private static final String CONTROL = "posservice.control";
    private static final BiFunction<String, Object, Object> OWN = PosServer::control;

    /** The app's test server host; stubs/hosts (-Djdk.net.hosts.file) resolves it to 127.0.0.1. */
    public static final String HOST = "test.pos-test.example";

    /** Starts the service on HOST:7080 (once per JVM; later calls do nothing). */
    public static synchronized void start() {
        if (server != null || other() != null) return;
        synchronized (LOCK) {
            if (state == null) state = State.load(Collections.<String, String>emptyMap());
        }
        // The server's dispatcher thread takes its daemon flag from the thread that starts it.
        final Exception[] failed = new Exception[1];
        Thread starter = new Thread(() -> {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getByName(HOST), PORT), 0);
                s.createContext("/", PosServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "pos-service");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
                server = s;
            } catch (Exception e) {
                failed[0] = e;
            }
        }, "pos-service-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failed[0] != null)
            throw new IllegalStateException("POS stand-in cannot listen on " + HOST + ":" + PORT, failed[0]);
        System.getProperties().put(CONTROL, OWN);
    }

    /** Puts the state back to the seed. */
    public static void reset() {
        reset(Collections.<String, String>emptyMap());
    }

    /**
     * Puts the state back to the seed with catalogue values replaced: "T558899" (app version),
     * "APPxx" (T559503 values, several separated by ";;"), "APP02.start" / "APP02.end".
     */
    public static void reset(Map<String, String> overrides) {
        control("reset", overrides == null ? Collections.<String, String>emptyMap() : overrides);
    }

    /** Replaces one catalogue value (keys as for reset) until the next reset. */
    public static void set(String key, String value) {
        control("set", new String[]{key, value});
    }

    @SuppressWarnings("unchecked")
    private static BiFunction<String, Object, Object> other() {
        Object c = System.getProperties().get(CONTROL);
        return c instanceof BiFunction && c != OWN ? (BiFunction<String, Object, Object>) c : null;
    }

    @SuppressWarnings("unchecked")
    private static Object control(String op, Object arg) {
        BiFunction<String, Object, Object> o = other();
        if (o != null) return o.apply(op, arg);
        synchronized (LOCK) {
            if (op.equals("reset")) {
                state = State.load((Map<String, String>) arg);
            } else {
                if (state == null) state = State.load(Collections.<String, String>emptyMap());
                state.override(((String[]) arg)[0], ((String[]) arg)[1]);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ transport

    private static final Pattern NS = Pattern.compile("<ChiefPosService\\s+xmlns=\"([^\"]*)\"");
    private static final Pattern DATA = Pattern.compile("<receiveData>(.*?)</receiveData>", Pattern.DOTALL);
    private static final String HEAD1 = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"";
    private static final String HEAD2 = "\"><ChiefPosServiceResult>";
    private static final String TAIL = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                asset(ex);
                return;
            }
            String body;
            try (InputStream in = ex.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher n = NS.matcher(body), d = DATA.matcher(body);
            if (!d.find()) {
                send(ex, 400, "text/plain; charset=utf-8", "no receiveData".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String ns = n.find() ? n.group(1) : "http://pos-service.example/";
            String data = URLDecoder.decode(d.group(1), "UTF-8").trim();
            // CheckEventListInfoAsync "send" posts the Trans XML without 3DES and reads it back so.
            boolean plain = data.startsWith("<Trans>");
            String reply;
            String trans = plain ? data : decrypt(data);
            synchronized (LOCK) {
                reply = state.process(trans);
            }
            String payload = URLEncoder.encode(plain ? reply : encrypt(reply), "UTF-8");
            send(ex, 200, "text/xml; charset=utf-8", (HEAD1 + ns + HEAD2 + payload + TAIL).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Catalogue URLs point here: images get a small PNG, anything else a small page. */
    private static void asset(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String low = path.toLowerCase();
        if (low.endsWith(".png") || low.endsWith(".jpg") || low.endsWith(".gif")) {
            BufferedImage img = new BufferedImage(64, 40, BufferedImage.TYPE_INT_RGB);
            int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
            for (int y = 0; y < 40; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            send(ex, 200, "image/png", out.toByteArray());
        } else {
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(path)
                    + "</title></head><body><div id=\"content\"><h1>" + esc(path) + "</h1></div></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    // ------------------------------------------------------------------ 3DES as GlobalUtils/TripleDESUtils

    private static final String KEY = "YOUR_24_BYTE_SECRET_KEY_";
    private static final String IV = "99999999";

    private static Cipher cipher(int mode) throws Exception {
        DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes("UTF-8"));
        Cipher c = Cipher.getInstance("desede/CBC/PKCS5Padding");
        c.init(mode, SecretKeyFactory.getInstance("desede").generateSecret(spec), new IvParameterSpec(IV.getBytes("UTF-8")));
        return c;
    }

    /** Base64 as android.util.Base64.DEFAULT writes it: 76-character lines and a final newline. */
    static String encrypt(String text) throws Exception {
        byte[] b = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
        return Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(b) + "\n";
    }

    static String decrypt(String b64) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(b64)), "UTF-8");
    }

    // ------------------------------------------------------------------ request and answer

    static final class Err extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Err(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /**
     * Tags of the request header and of the known groups; anything else is raw caller XML. A message
     * (T5562) or event (T5568) group is the favourites page's own XML, so they are not listed.
     */
    private static final Set<String> STD = new HashSet<>(Arrays.asList(("T0100 T0200 T0202 T0203 T0204 T0221 T0230 "
            + "T0231 T0232 T0233 T0234 T0237 T0238 T0239 T0243 T0247 T0248 T0257 T0259 T0279 T02C7 T0298 T0299 "
            + "T0300 T0483 T0484 T1100 T1200 T1300 T1301 T1302 T1304 T3700 T4100 T4200 T4213 T4221 T5501 T5503 "
            + "T5509 T5537 T5542 T5546 T5549 T5575 T5596 T5598").split(" ")));

    static final class Req {
        final Element root;

        Req(String xml) throws Exception {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }

        String g(String tag) {
            NodeList nl = root.getElementsByTagName("T" + tag);
            return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
        }

        List<String> all(String tag) {
            List<String> out = new ArrayList<>();
            NodeList nl = root.getElementsByTagName("T" + tag);
            for (int i = 0; i < nl.getLength(); i++) out.add(nl.item(i).getTextContent().trim());
            return out;
        }

        List<Map<String, String>> groups(String tag) {
            List<Map<String, String>> out = new ArrayList<>();
            NodeList nl = root.getElementsByTagName("T" + tag);
            for (int i = 0; i < nl.getLength(); i++) {
                Map<String, String> m = new LinkedHashMap<>();
                for (Node c = nl.item(i).getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c.getNodeType() != Node.ELEMENT_NODE) continue;
                    String name = c.getNodeName();
                    String key = name.startsWith("T" + tag) ? name.substring(tag.length() + 1) : name;
                    m.put(key, c.getTextContent().trim());
                }
                out.add(m);
            }
            return out;
        }

        Map<String, String> group(String tag) {
            List<Map<String, String>> l = groups(tag);
            return l.isEmpty() ? new LinkedHashMap<>() : l.get(0);
        }

        boolean has(String tag) {
            return root.getElementsByTagName("T" + tag).getLength() > 0;
        }

        /** The caller's own XML (favourites, floor detail) as it was sent. */
        List<String> extras() {
            List<String> out = new ArrayList<>();
            for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling())
                if (c.getNodeType() == Node.ELEMENT_NODE && !STD.contains(c.getNodeName())) out.add(ser(c));
            return out;
        }

        /** Every text value inside the caller's own XML. */
        Set<String> extraValues() {
            Set<String> out = new HashSet<>();
            for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling())
                if (c.getNodeType() == Node.ELEMENT_NODE && !STD.contains(c.getNodeName())) texts(c, out);
            return out;
        }

        private static void texts(Node n, Set<String> out) {
            if (n.getNodeType() == Node.TEXT_NODE && !n.getNodeValue().trim().isEmpty()) out.add(n.getNodeValue().trim());
            for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) texts(c, out);
        }
    }

    static String ser(Node n) {
        if (n.getNodeType() == Node.TEXT_NODE) return esc(n.getNodeValue());
        if (n.getNodeType() != Node.ELEMENT_NODE) return "";
        StringBuilder b = new StringBuilder("<").append(n.getNodeName()).append('>');
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) b.append(ser(c));
        return b.append("</").append(n.getNodeName()).append('>').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * XMLParser.getValue URL-decodes every value that holds no http://, https:// or ftp://, so
     * such values go out URL-encoded and URLs go out as they are.
     */
    static String enc(String v) {
        if (v == null) return "";
        if (v.contains("http://") || v.contains("https://") || v.contains("ftp://")) return esc(v);
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception e) {
            return esc(v);
        }
    }

    static final class Resp {
        String code = "00";
        String msg = "";
        final StringBuilder b = new StringBuilder();

        Resp f(String tag, String v) {
            b.append("<T").append(tag).append('>').append(enc(v)).append("</T").append(tag).append('>');
            return this;
        }

        /** One group element with every listed field, so the parsers' index counting stays aligned. */
        Resp grp(String tag, Map<String, String> m, String... keys) {
            b.append("<T").append(tag).append('>');
            for (String k : keys) f(tag + k, m.getOrDefault(k, ""));
            b.append("</T").append(tag).append('>');
            return this;
        }

        String text() {
            return "<Trans><TransXML><T3900>" + enc(code) + "</T3900><T3920>" + enc(msg) + "</T3920>" + b + "</TransXML></Trans>";
        }
    }

    // field lists of the repeated groups, as the parsers read them
    static final String[] F5549 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "15",
            "16", "17", "18", "22", "30", "31", "36", "37", "38", "50"};
    static final String[] F5538 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13", "14", "21", "22"};
    static final String[] F5532 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10"};
    static final String[] F5567 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "13"};
    static final String[] F5562 = {"01", "02", "03", "04", "05", "06", "07", "08"};
    static final String[] F5579 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13"};
    static final String[] F4211 = {"01", "02", "03", "05", "07", "10", "12"};
    static final String[] F4214 = {"01", "02", "03", "04", "05", "09", "10", "15", "16", "17", "18"};
    static final String[] F4213 = {"01", "02", "03", "04"};
    static final String[] F4212 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "14"};
    static final String[] F55B2 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10"};
    static final String[] F5568 = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    // ------------------------------------------------------------------ dates

    static String fmt(String pattern, Date d) {
        return new SimpleDateFormat(pattern).format(d);
    }

    static String today() {
        return fmt("yyyyMMdd", new Date());
    }

    static String now() {
        return fmt("HHmmss", new Date());
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Does yyyyMMdd date fall in the month yyyyMM (or, with months 2, the period starting there)? */
    static boolean inMonths(String date, String yyyymm, int months) {
        String ym = digits(yyyymm);
        if (ym.length() < 6 || date == null || date.length() < 6) return false;
        int start = Integer.parseInt(ym.substring(0, 4)) * 12 + Integer.parseInt(ym.substring(4, 6)) - 1;
        int d = Integer.parseInt(date.substring(0, 4)) * 12 + Integer.parseInt(date.substring(4, 6)) - 1;
        return d >= start && d < start + months;
    }

    static long num(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /** Amounts and points travel as hundredths (StringParser.formatTheNumber divides by 100). */
    static String x100(long units) {
        return String.valueOf(units * 100);
    }

    // ------------------------------------------------------------------ state

    static final class Member {
        String login = "", pw = "", phone = "", card = "", name = "", gender = "", birthday = "", email = "", address = "";
        String zip = "", grade = "", sub = "Y", memberId = "", idno = "", status = "00", roles = "", pay = "", photo = "";
        String recommender = "", ecToken = "", dynCard = "", dynEW = "";
        boolean payMustChange;
        int games;
        long ew01, ew10, ew17, points;
        String pointsExpiry = "";
        List<String> prefs = new ArrayList<>();
        List<String[]> children = new ArrayList<>();
        List<Map<String, String>> coupons = new ArrayList<>(), used = new ArrayList<>(), gifts = new ArrayList<>(),
                cash = new ArrayList<>(), receipts = new ArrayList<>(), hist = new ArrayList<>(), msgs = new ArrayList<>(),
                cards = new ArrayList<>(), giftUse = new ArrayList<>(), loginGifts = new ArrayList<>();
        List<String> promos = new ArrayList<>(), favourites = new ArrayList<>();
        Set<String> drawn = new HashSet<>();
        Map<String, Integer> rewardUses = new HashMap<>();

        long wallet(String type) {
            switch (type) {
                case "01": return ew01;
                case "10": return ew10;
                default: return ew17;
            }
        }

        void addWallet(String type, long d) {
            switch (type) {
                case "01": ew01 += d; break;
                case "10": ew10 += d; break;
                default: ew17 += d; break;
            }
        }
    }

    static final class State {
        final List<Member> members = new ArrayList<>();
        final Map<String, Map<String, String>> apps = new LinkedHashMap<>();
        String version = "1.0.0";
        final Map<String, List<Map<String, String>>> cat = new HashMap<>();
        final Map<String, String> codes = new HashMap<>();
        int seq = 1;

        List<Map<String, String>> cat(String kind) {
            return cat.computeIfAbsent(kind, k -> new ArrayList<>());
        }

        // ---------------------------------------------------------- seed

        static State load(Map<String, String> overrides) {
            State s = new State();
            List<String> lines = readSeed();
            Map<String, Member> byCard = new HashMap<>();
            for (String raw : lines) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\|");
                String kind = parts[0].trim();
                Map<String, String> m = new LinkedHashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    if (eq < 0) continue;
                    String k = parts[i].substring(0, eq).trim(), v = dates(parts[i].substring(eq + 1).trim());
                    m.merge(k, v, (a, b) -> a + "\n" + b);
                }
                String owner = m.remove("owner");
                if (kind.equals("member")) {
                    Member mb = s.member(m);
                    s.members.add(mb);
                    byCard.put(mb.card, mb);
                } else if (owner != null) {
                    Member mb = byCard.get(owner);
                    if (mb == null) throw new IllegalStateException("seed: no member with card " + owner + ": " + line);
                    switch (kind) {
                        case "coupon": mb.coupons.add(m); break;
                        case "used": mb.used.add(m); break;
                        case "gift": mb.gifts.add(m); break;
                        case "cash": mb.cash.add(m); break;
                        case "receipt": mb.receipts.add(m); break;
                        case "hist": mb.hist.add(m); break;
                        case "msg": mb.msgs.add(m); break;
                        case "card": mb.cards.add(m); break;
                        case "giftuse": mb.giftUse.add(m); break;
                        case "logingift": mb.loginGifts.add(m); break;
                        case "promo": mb.promos.add(m.getOrDefault("text", "")); break;
                        default: throw new IllegalStateException("seed: unknown owned kind: " + line);
                    }
                } else if (kind.equals("app")) {
                    s.apps.put(m.get("name"), m);
                } else if (kind.equals("version")) {
                    s.version = m.get("v");
                } else {
                    s.cat(kind).add(m);
                }
            }
            for (Map.Entry<String, String> e : overrides.entrySet()) s.override(e.getKey(), e.getValue());
            return s;
        }

        Member member(Map<String, String> m) {
            Member b = new Member();
            b.login = m.getOrDefault("login", "").toUpperCase();
            b.pw = m.getOrDefault("pw", "");
            b.phone = m.getOrDefault("phone", "");
            b.card = m.getOrDefault("card", "");
            b.name = m.getOrDefault("name", "");
            b.gender = m.getOrDefault("gender", "");
            b.birthday = m.getOrDefault("birthday", "");
            b.email = m.getOrDefault("email", "");
            b.address = m.getOrDefault("address", "");
            b.zip = m.getOrDefault("zip", "");
            b.grade = m.getOrDefault("grade", "");
            b.sub = m.getOrDefault("sub", "Y");
            b.memberId = m.getOrDefault("memberid", "");
            b.idno = m.getOrDefault("idno", "").toUpperCase();
            b.status = m.getOrDefault("status", "00");
            b.roles = m.getOrDefault("roles", "");
            b.pay = m.getOrDefault("pay", "");
            b.payMustChange = "Y".equals(m.get("paychange"));
            b.photo = m.getOrDefault("photo", "");
            b.recommender = m.getOrDefault("recommender", "");
            b.games = (int) num(m.getOrDefault("games", "0"), 0);
            b.ew01 = num(m.getOrDefault("ew01", "0"), 0);
            b.ew10 = num(m.getOrDefault("ew10", "0"), 0);
            b.ew17 = num(m.getOrDefault("ew17", "0"), 0);
            b.points = num(m.getOrDefault("points", "0"), 0);
            b.pointsExpiry = m.getOrDefault("pexp", "");
            if (!m.getOrDefault("prefs", "").isEmpty()) b.prefs.addAll(Arrays.asList(m.get("prefs").split(",")));
            if (m.containsKey("child"))
                for (String c : m.get("child").split("\n")) b.children.add(Arrays.copyOf(c.split(",", -1), 4));
            return b;
        }

        static List<String> readSeed() {
            List<File> tries = new ArrayList<>();
            for (File d = new File("").getAbsoluteFile(); d != null && tries.size() < 4; d = d.getParentFile())
                tries.add(new File(d, "stubs/posservice/pos-seed.txt"));
            String basedir = System.getProperty("basedir");
            if (basedir != null) tries.add(new File(basedir, "stubs/posservice/pos-seed.txt"));
            try {
                File f = new File(PosServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                for (int i = 0; i < 6 && f != null; i++, f = f.getParentFile()) {
                    tries.add(new File(f, "stubs/posservice/pos-seed.txt"));
                    tries.add(new File(f, "posservice/pos-seed.txt"));
                }
            } catch (Exception ignored) {
            }
            for (File f : tries) {
                try {
                    if (f.isFile()) return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
                } catch (IOException ignored) {
                }
            }
            try (InputStream in = PosServer.class.getResourceAsStream("pos-seed.txt")) {
                if (in != null) return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r?\n"));
            } catch (IOException ignored) {
            }
            throw new IllegalStateException("POS stand-in: stubs/posservice/pos-seed.txt not found");
        }

        private static final Pattern REL = Pattern.compile("\\$\\{(d|md|pd|m|y)([+-]\\d+)?\\}");

        /**
         * ${d+N} today plus N days (yyyyMMdd), ${md-N} the same but not before the first of this
         * month, ${pd-N} not before the first day of this two-month receipt period, ${m+N} yyyyMM,
         * ${y+N} yyyy.
         */
        static String dates(String v) {
            Matcher mt = REL.matcher(v);
            StringBuffer sb = new StringBuffer();
            while (mt.find()) {
                int n = mt.group(2) == null ? 0 : Integer.parseInt(mt.group(2));
                Calendar c = Calendar.getInstance();
                String out;
                switch (mt.group(1)) {
                    case "m": c.add(Calendar.MONTH, n); out = fmt("yyyyMM", c.getTime()); break;
                    case "y": c.add(Calendar.YEAR, n); out = fmt("yyyy", c.getTime()); break;
                    case "d": c.add(Calendar.DAY_OF_MONTH, n); out = fmt("yyyyMMdd", c.getTime()); break;
                    default: {
                        Calendar floor = Calendar.getInstance();
                        floor.set(Calendar.DAY_OF_MONTH, 1);
                        if (mt.group(1).equals("pd") && floor.get(Calendar.MONTH) % 2 == 1) floor.add(Calendar.MONTH, -1);
                        c.add(Calendar.DAY_OF_MONTH, n);
                        out = fmt("yyyyMMdd", c.before(floor) ? floor.getTime() : c.getTime());
                    }
                }
                mt.appendReplacement(sb, out);
            }
            mt.appendTail(sb);
            return sb.toString();
        }

        void override(String key, String value) {
            if (key.equals("T558899")) {
                version = value;
            } else if (key.endsWith(".start") || key.endsWith(".end")) {
                String app = key.substring(0, key.indexOf('.'));
                apps.computeIfAbsent(app, k -> new LinkedHashMap<>(Map.of("name", k))).put(key.endsWith(".start") ? "v4" : "v5", dates(value));
            } else if (key.startsWith("APP")) {
                apps.computeIfAbsent(key, k -> new LinkedHashMap<>(Map.of("name", k))).put("v", dates(value).replace(";;", "\n"));
            } else {
                throw new IllegalArgumentException("POS stand-in: no catalogue value " + key);
            }
        }

        // ---------------------------------------------------------- lookups

        Member byCard(String card) {
            if (card == null || card.isEmpty()) return null;
            for (Member m : members)
                if (card.equals(m.card) || card.equals(m.dynCard) || card.equals(m.dynEW)) return m;
            return null;
        }

        Member byLogin(String login) {
            if (login == null || login.isEmpty()) return null;
            for (Member m : members) if (login.equalsIgnoreCase(m.login)) return m;
            return byIdNo(login);
        }

        Member byIdNo(String idno) {
            for (Member m : members) if (!m.idno.isEmpty() && m.idno.equalsIgnoreCase(idno)) return m;
            return null;
        }

        Member byPhone(String phone) {
            if (phone == null || phone.isEmpty()) return null;
            for (Member m : members) if (phone.equals(m.phone)) return m;
            return null;
        }

        /** The member a request is for: card (T0200) or login ID or ID number (T0231), checked with T0232 when sent. */
        Member auth(Req r) {
            Member m = byCard(r.g("0200"));
            if (m == null) m = byLogin(r.g("0231"));
            if (m == null) throw new Err("05", "查無會員資料");
            String pw = r.g("0232");
            if (!pw.isEmpty() && !pw.equals(m.pw)) throw new Err("55", "會員密碼錯誤");
            return m;
        }

        String newId(String prefix) {
            return prefix + today() + String.format("%04d", seq++);
        }

        static String rnd(int digits) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < digits; i++) b.append(ThreadLocalRandom.current().nextInt(10));
            return b.toString();
        }

        // ---------------------------------------------------------- dispatch

        String process(String trans) {
            Resp p = new Resp();
            Req r;
            try {
                r = new Req(trans);
            } catch (Exception e) {
                p.code = "30";
                p.msg = "資料格式錯誤";
                return p.text();
            }
            try {
                dispatch(r, p);
            } catch (Err e) {
                p = new Resp();
                p.code = e.code;
                p.msg = e.getMessage();
            }
            return p.text();
        }

        void dispatch(Req r, Resp p) {
            String sub = r.g("0230");
            switch (r.g("0300")) {
                case "390001": member(r, p, sub); break;
                case "392022":
                    if (sub.equals("BC")) bindCard(r, p);
                    else if (sub.equals("MP")) setPay(r, p);
                    else if (sub.equals("F")) resetPay(r, p);
                    else throw new Err("12", "不支援的作業類別");
                    break;
                case "207100": balance(r, p); break;
                case "207000": ewallet(r, p); break;
                case "272500": events(r, p, sub); break;
                case "200171": pointMonth(r, p); break;
                case "200173": couponUsage(r, p); break;
                case "200176": redeemUsage(r, p); break;
                case "217100": receipts(r, p); break;
                case "217600": walletHistory(r, p, "-"); break;
                case "217601": walletHistory(r, p, "+"); break;
                case "247100": generalGifts(r, p); break;
                case "249071": giftUsage(r, p); break;
                case "249170": birthdayGifts(r, p); break;
                case "249271": luckyGame(r, p); break;
                case "250115": findFriend(r, p); break;
                case "270123": messages(r, p); break;
                case "270151": for (Map<String, String> m : cat("merchant")) p.grp("4211", m, F4211); break;
                case "270152": for (Map<String, String> m : cat("floor")) p.grp("4213", m, F4213); break;
                case "270153": counters(r, p); break;
                case "274100": for (Map<String, String> m : cat("parking")) p.grp("4212", m, F4212); break;
                case "275400": edm(p); break;
                case "279400": weather(p); break;
                case "372301": message(r, true); break;
                case "952301": message(r, false); break;
                case "390018": ecToken(r, p); break;
                case "515050": if (r.has("5537")) transfer(r, p); else giveCoupon(r, p); break;
                case "528070": qrReward(r, p); break;
                case "607090": exchange(r, p); break;
                case "704371": scanReceipt(r, p); break;
                case "801060": stockDraw(r, p); break;
                case "920171": appData(p); break;
                default: throw new Err("12", "不支援的交易代碼");
            }
        }

        // ---------------------------------------------------------- 390001

        void member(Req r, Resp p, String sub) {
            switch (sub) {
                case "I":
                    if (r.g("4200").equals("A0000001")) legacy(r, p);
                    else if (!r.g("0238").isEmpty()) completeProfile(r, p);
                    else if (r.g("0231").isEmpty() && !r.g("0202").isEmpty()) stockholderLogin(r, p);
                    else if (!r.g("0231").isEmpty()) login(r, p);
                    else if (!r.g("0243").isEmpty()) oldMemberChange(r, p);
                    else throw new Err("30", "資料格式錯誤");
                    break;
                case "A": sendCode(r, p); break;
                case "B": register(r, p); break;
                case "F": if (r.g("0221").isEmpty()) requestPassword(r, p); else resetPassword(r, p); break;
                case "J": favouriteList(r, p); break;
                case "K": favourite(r, false); break;
                case "L": favourite(r, true); break;
                case "M":
                    if (!r.g("02C7").isEmpty()) payModify(r);
                    else if (!r.g("5503").isEmpty()) writeOff(r);
                    else if (r.has("5542")) rate(r);
                    else if (r.has("5549")) useCoupon(r);
                    else modifyProfile(r);
                    break;
                default: throw new Err("12", "不支援的作業類別");
            }
        }

        void profile(Resp p, Member m) {
            p.code = m.status;
            p.f("0200", m.card).f("0202", m.idno.isEmpty() ? m.login : m.idno).f("0203", m.phone).f("0204", m.birthday)
                    .f("0205", m.memberId).f("0232", m.pw).f("0233", m.name).f("0234", m.gender).f("0237", m.email)
                    .f("0239", m.address).f("0242", m.photo).f("0243", m.recommender).f("0247", m.zip).f("0251", m.grade)
                    .f("0259", m.sub).f("02C6", m.pay.isEmpty() ? "0" : "1").f("0422", String.valueOf(m.games))
                    .f("4200", "TRKHQ000");
            for (String pref : m.prefs) p.f("0257", pref);
            for (String[] c : m.children) {
                Map<String, String> g = new HashMap<>();
                g.put("01", c[0]);
                g.put("02", c[1]);
                g.put("03", c[2]);
                g.put("06", c[3]);
                p.grp("0298", g, "01", "02", "03", "06");
            }
            for (Map<String, String> c : m.cards) p.grp("0299", c, "01", "02", "03", "04", "05");
            // a gift given at login comes once, as a coupon group, and then stands among the coupons
            for (Map<String, String> g : m.loginGifts) p.grp("5549", g, F5549);
            m.coupons.addAll(m.loginGifts);
            m.loginGifts.clear();
        }

        void login(Req r, Resp p) {
            Member m = byLogin(r.g("0231"));
            if (m == null) throw new Err("05", "查無此會員帳號");
            if (!m.pw.equals(r.g("0232"))) throw new Err("55", "帳號或密碼錯誤");
            profile(p, m);
        }

        void stockholderLogin(Req r, Resp p) {
            Member m = byIdNo(r.g("0202"));
            if (m == null || !m.roles.contains("S")) throw new Err("05", "查無股東資料");
            String given = r.g("0233"), phone = r.g("0203");
            if (!(given.equals(m.name) || given.equals(m.pw)) || (!phone.isEmpty() && !phone.equals(m.phone)))
                throw new Err("55", "股東身分資料不符");
            profile(p, m);
        }

        /** MemberLoginByFBAsync: the N3 screen sends the missing profile data with the login ID. */
        void completeProfile(Req r, Resp p) {
            Member m = byLogin(r.g("0231"));
            if (m == null) m = byLogin(r.g("0238"));
            if (m == null) throw new Err("05", "查無此會員帳號");
            String phone = r.g("0203");
            Member other = byPhone(phone);
            if (other != null && other != m) throw new Err("94", "此手機號碼已被其他會員使用");
            if (!r.g("0233").isEmpty()) m.name = r.g("0233");
            if (!r.g("0237").isEmpty()) m.email = r.g("0237");
            if (!r.g("0204").isEmpty()) m.birthday = r.g("0204");
            if (!phone.isEmpty()) m.phone = phone;
            completeIfFilled(m);
            profile(p, m);
        }

        /** An N3 member whose name, email and birthday are all filled in becomes a full member. */
        static void completeIfFilled(Member m) {
            if (m.status.equals("N3") && !m.name.isEmpty() && !m.email.isEmpty() && !m.birthday.isEmpty()) m.status = "00";
        }

        void legacy(Req r, Resp p) {
            for (Map<String, String> l : cat("legacy")) {
                if (l.get("card").equals(r.g("0200")) && l.get("phone").equals(r.g("0203"))) {
                    p.f("0200", l.get("card")).f("0203", l.get("phone")).f("0233", l.get("name"))
                            .f("0237", l.getOrDefault("email", "")).f("0239", l.getOrDefault("address", ""));
                    return;
                }
            }
            throw new Err("05", "查無舊會員卡資料");
        }

        void oldMemberChange(Req r, Resp p) {
            String phone = r.g("0243");
            Member m = byPhone(phone);
            if (m != null) {
                if (!r.g("0232").isEmpty()) m.pw = r.g("0232");
                p.f("0233", m.name).f("0203", m.phone);
                return;
            }
            for (Map<String, String> l : cat("legacy")) {
                if (l.get("phone").equals(phone)) {
                    p.f("0233", l.get("name")).f("0203", phone);
                    return;
                }
            }
            throw new Err("05", "查無會員資料");
        }

        void sendCode(Req r, Resp p) {
            String phone = r.g("0203");
            if (!phone.matches("\\d{8,12}")) throw new Err("30", "手機號碼格式錯誤");
            String code = rnd(6);
            codes.put(phone, code);
            p.msg = "驗證碼已發送";
            p.f("0203", phone).f("0221", code);
        }

        void checkCode(String phone, String code) {
            if (code.isEmpty() || !code.equals(codes.get(phone))) throw new Err("12", "驗證碼錯誤");
        }

        void register(Req r, Resp p) {
            String phone = r.g("0203");
            checkCode(phone, r.g("0221"));
            if (byPhone(phone) != null || byLogin(r.g("0202")) != null) throw new Err("94", "此手機號碼已註冊為會員");
            if (r.g("0232").isEmpty() || r.g("0233").isEmpty()) throw new Err("30", "請填寫姓名與密碼");
            Member m = new Member();
            m.login = (r.g("0202").isEmpty() ? phone : r.g("0202")).toUpperCase();
            m.phone = phone;
            m.pw = r.g("0232");
            m.name = r.g("0233");
            m.gender = r.g("0234");
            m.birthday = r.g("0204");
            m.email = r.g("0237");
            m.address = r.g("0239");
            m.zip = r.g("0247");
            m.recommender = r.g("0243");
            m.sub = r.g("0259").isEmpty() ? "N" : yn(r.g("0259"));
            m.prefs.addAll(r.all("0257"));
            for (Map<String, String> c : r.groups("0298"))
                m.children.add(new String[]{String.valueOf(m.children.size() + 1), c.getOrDefault("02", ""), c.getOrDefault("03", ""), c.getOrDefault("06", "")});
            m.card = nextCard();
            m.memberId = "M" + m.card.substring(m.card.length() - 6);
            m.grade = "一般會員";
            m.pointsExpiry = dates("${y+1}") + "1231";
            String old = r.g("0200");
            if (!old.isEmpty()) {
                Map<String, String> legacy = null;
                for (Map<String, String> l : cat("legacy")) if (l.get("card").equals(old)) legacy = l;
                if (legacy == null) throw new Err("05", "查無舊會員卡資料");
                m.points += num(legacy.getOrDefault("points", "0"), 0);
                cat("legacy").remove(legacy);
            }
            codes.remove(phone);
            members.add(m);
            p.msg = "註冊成功";
            p.f("0200", m.card);
        }

        String nextCard() {
            long max = 0;
            for (Member m : members) if (m.card.matches("\\d+")) max = Math.max(max, Long.parseLong(m.card));
            return String.valueOf(max + 1);
        }

        static String yn(String v) {
            return v.equals("1") || v.equals("Y") ? "Y" : v.equals("9") || v.equals("N") ? "N" : v;
        }

        void requestPassword(Req r, Resp p) {
            Member m = byLogin(r.g("0231"));
            if (m == null || !m.phone.equals(r.g("0203"))) throw new Err("05", "帳號與手機號碼不符");
            m.pw = rnd(6);
            p.msg = "新密碼已以簡訊寄送";
            p.f("0232", m.pw);
        }

        void resetPassword(Req r, Resp p) {
            String phone = r.g("0203");
            checkCode(phone, r.g("0221"));
            Member m = byPhone(phone);
            if (m == null) throw new Err("05", "此手機號碼尚未註冊");
            if (r.g("0248").isEmpty()) throw new Err("30", "請輸入新密碼");
            m.pw = r.g("0248");
            codes.remove(phone);
            p.msg = "密碼已重新設定";
        }

        void favouriteList(Req r, Resp p) {
            Member m = auth(r);
            for (String f : m.favourites) p.b.append(f);
        }

        void favourite(Req r, boolean add) {
            Member m = auth(r);
            List<String> items = r.extras();
            if (items.isEmpty()) throw new Err("30", "資料格式錯誤");
            for (String it : items) {
                if (add && !m.favourites.contains(it)) m.favourites.add(it);
                if (!add && !m.favourites.remove(it)) throw new Err("05", "此項目不在我的收藏中");
            }
        }

        void modifyProfile(Req r) {
            Member m = auth(r);
            if (!r.g("0233").isEmpty()) m.name = r.g("0233");
            if (!r.g("0234").isEmpty()) m.gender = r.g("0234");
            if (!r.g("0204").isEmpty()) m.birthday = r.g("0204");
            m.email = r.g("0237");
            m.address = r.g("0239");
            m.zip = r.g("0247");
            m.recommender = r.g("0243");
            if (!r.g("0259").isEmpty()) m.sub = yn(r.g("0259"));
            if (r.has("4200")) { // ModifyMemberInfoAsync sends the whole preference and child lists
                m.prefs = new ArrayList<>(r.all("0257"));
                m.children.clear();
                for (Map<String, String> c : r.groups("0298"))
                    m.children.add(new String[]{c.getOrDefault("01", String.valueOf(m.children.size() + 1)),
                            c.getOrDefault("02", ""), c.getOrDefault("03", ""), c.getOrDefault("06", "")});
            }
            if (!r.g("0248").isEmpty()) m.pw = r.g("0248");
            completeIfFilled(m);
        }

        void payModify(Req r) {
            Member m = auth(r);
            if (m.pay.isEmpty()) throw new Err("57", "尚未設定支付密碼");
            if (!m.pay.equals(r.g("02C7"))) throw new Err("55", "原支付密碼錯誤");
            checkPayFormat(r.g("0248"));
            m.pay = r.g("0248");
            m.payMustChange = false;
        }

        Map<String, String> coupon(List<Map<String, String>> list, String id) {
            for (Map<String, String> c : list) if (c.getOrDefault("01", "").equals(id)) return c;
            return null;
        }

        void markUsed(Member m, Map<String, String> c, String note) {
            m.coupons.remove(c);
            Map<String, String> u = new LinkedHashMap<>(c);
            u.put("36", today());
            u.put("31", today() + now());
            u.put("17", note);
            m.used.add(u);
        }

        /** Write-off at a counter: the scanned or typed counter code must be a known one. */
        void writeOff(Req r) {
            Member m = auth(r);
            String code = r.g("5503");
            boolean known = false;
            for (Map<String, String> w : cat("writeoff")) known |= w.get("code").equalsIgnoreCase(code);
            if (!known) throw new Err("12", "無效的核銷條碼");
            Map<String, String> c = coupon(m.coupons, r.group("5549").getOrDefault("01", ""));
            if (c == null) throw new Err("05", "此票券已使用或不存在");
            markUsed(m, c, "核銷 " + code);
        }

        void useCoupon(Req r) {
            Member m = auth(r);
            Map<String, String> c = coupon(m.coupons, r.group("5549").getOrDefault("01", ""));
            if (c == null) throw new Err("05", "此票券已使用或不存在");
            markUsed(m, c, "使用");
        }

        void rate(Req r) {
            Member m = auth(r);
            Map<String, String> g = r.group("5542");
            String rating = g.getOrDefault("26", "");
            if (!rating.matches("[1-5]")) throw new Err("30", "滿意度格式錯誤");
            for (Map<String, String> rc : m.receipts) {
                if (rc.get("invoice").equals(g.getOrDefault("09", ""))) {
                    rc.put("rating", rating);
                    return;
                }
            }
            throw new Err("05", "查無此筆消費明細");
        }

        // ---------------------------------------------------------- 392022

        void bindCard(Req r, Resp p) {
            Member m = auth(r);
            String no = r.group("0299").getOrDefault("01", "");
            for (Member x : members)
                for (Map<String, String> c : x.cards)
                    if (c.get("01").equals(no)) throw new Err("94", "此卡片已綁定");
            Map<String, String> found = null;
            for (Map<String, String> c : cat("cardstock")) if (c.get("card").equals(no)) found = c;
            if (found == null) throw new Err("05", "查無此卡片");
            cat("cardstock").remove(found);
            Map<String, String> c = new LinkedHashMap<>();
            c.put("01", no);
            c.put("02", m.grade);
            c.put("03", found.getOrDefault("exp", ""));
            c.put("04", "1");
            c.put("05", found.getOrDefault("exp", ""));
            m.cards.add(c);
            Map<String, String> out = new HashMap<>();
            out.put("01", no);
            out.put("02", m.grade);
            out.put("05", found.getOrDefault("exp", ""));
            p.grp("0299", out, "01", "02", "05");
        }

        String dynEW(Member m) {
            m.dynEW = m.card + rnd(4);
            return m.dynEW;
        }

        static void checkPayFormat(String pay) {
            if (!pay.matches("\\d{4,8}")) throw new Err("30", "支付密碼格式錯誤");
        }

        void setPay(Req r, Resp p) {
            Member m = auth(r);
            if (!m.pay.isEmpty()) throw new Err("94", "已設定支付密碼");
            checkPayFormat(r.g("02C7"));
            m.pay = r.g("02C7");
            p.f("0200", dynEW(m));
        }

        void resetPay(Req r, Resp p) {
            Member m = auth(r);
            if (!m.phone.equals(r.g("0203"))) throw new Err("55", "手機號碼與會員資料不符");
            checkCode(m.phone, r.g("0221"));
            checkPayFormat(r.g("0248"));
            m.pay = r.g("0248");
            m.payMustChange = false;
            codes.remove(m.phone);
            p.f("0200", dynEW(m));
        }

        // ---------------------------------------------------------- balances

        Map<String, String> pointBucket(Member m) {
            Map<String, String> g = new HashMap<>();
            g.put("01", "P");
            g.put("02", x100(m.points));
            g.put("03", x100(m.points));
            g.put("04", x100(m.points));
            g.put("05", m.pointsExpiry);
            g.put("08", "100");
            g.put("09", today());
            g.put("10", m.pointsExpiry);
            return g;
        }

        void balance(Req r, Resp p) {
            Member m = auth(r);
            m.dynCard = m.card + rnd(4);
            p.f("0200", m.dynCard);
            for (Map<String, String> c : m.cash) p.grp("5538", c, F5538);
            for (Map<String, String> c : m.coupons) p.grp("5549", c, F5549);
            p.grp("5532", pointBucket(m), F5532);
            for (String s : m.promos) p.f("5572", s);
        }

        void ewallet(Req r, Resp p) {
            Member m = auth(r);
            String pay = r.g("02C7");
            if (!pay.isEmpty()) {
                if (m.pay.isEmpty()) throw new Err("57", "尚未設定支付密碼");
                if (!pay.equals(m.pay)) throw new Err("55", "支付密碼錯誤");
                if (m.payMustChange) throw new Err("P1", "請先變更支付密碼");
            }
            p.f("0200", dynEW(m));
            String[][] w = {{"EW01", "01"}, {"EW10", "10"}, {"EW17", "17"}};
            for (String[] x : w) {
                Map<String, String> g = new HashMap<>();
                g.put("01", m.card);
                g.put("05", x100(m.wallet(x[1])));
                g.put("07", x[1]);
                g.put("11", x[0]);
                p.grp("5537", g, "01", "05", "07", "11");
            }
        }

        // ---------------------------------------------------------- histories

        void addPointHist(Member m, String shop, long amount, long gain, long used, String type) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("kind", "P");
            h.put("date", today());
            h.put("time", now());
            h.put("shop", shop);
            h.put("amount", String.valueOf(amount));
            h.put("gain", String.valueOf(gain));
            h.put("used", String.valueOf(used));
            h.put("remain", String.valueOf(m.points));
            h.put("type", type);
            m.hist.add(h);
        }

        void addWalletHist(Member m, String wallet, String dir, long amount, String shop, String type) {
            Map<String, String> h = new LinkedHashMap<>();
            h.put("kind", "W");
            h.put("wallet", wallet);
            h.put("dir", dir);
            h.put("date", today());
            h.put("time", now());
            h.put("shop", shop);
            h.put("amount", String.valueOf(amount));
            h.put("after", String.valueOf(m.wallet(wallet)));
            h.put("type", type);
            m.hist.add(h);
        }

        Map<String, String> t5567(Map<String, String> h) {
            Map<String, String> g = new HashMap<>();
            boolean w = "W".equals(h.get("kind"));
            long amount = num(h.getOrDefault("amount", "0"), 0);
            g.put("01", x100(amount));
            g.put("02", h.get("date"));
            g.put("03", h.getOrDefault("time", "000000"));
            g.put("04", h.get("date"));
            g.put("05", h.getOrDefault("shop", ""));
            g.put("06", h.getOrDefault("type", ""));
            g.put("07", w ? x100(amount) : x100(num(h.getOrDefault("used", "0"), 0)));
            g.put("08", w ? x100(amount) : x100(num(h.getOrDefault("gain", "0"), 0)));
            g.put("09", x100(num(h.getOrDefault(w ? "after" : "remain", "0"), 0)));
            g.put("13", w ? h.get("wallet") : "");
            return g;
        }

        void pointMonth(Req r, Resp p) {
            Member m = auth(r);
            p.grp("5532", pointBucket(m), F5532);
            for (Map<String, String> h : m.hist)
                if ("P".equals(h.get("kind")) && inMonths(h.get("date"), r.g("1304"), 1)) p.grp("5567", t5567(h), F5567);
        }

        void redeemUsage(Req r, Resp p) {
            Member m = auth(r);
            for (Map<String, String> h : m.hist)
                if ("P".equals(h.get("kind")) && num(h.getOrDefault("used", "0"), 0) > 0 && inMonths(h.get("date"), r.g("1304"), 1))
                    p.grp("5567", t5567(h), F5567);
        }

        void walletHistory(Req r, Resp p, String dir) {
            Member m = auth(r);
            String from = r.g("1301"), to = r.g("1302");
            for (Map<String, String> h : m.hist) {
                String d = h.get("date");
                if ("W".equals(h.get("kind")) && dir.equals(h.get("dir")) && d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
                    p.grp("5567", t5567(h), F5567);
            }
        }

        void couponUsage(Req r, Resp p) {
            Member m = auth(r);
            for (Map<String, String> c : m.used)
                if (inMonths(c.getOrDefault("36", ""), r.g("1304"), 1)) p.grp("5549", c, F5549);
        }

        void giftUsage(Req r, Resp p) {
            Member m = auth(r);
            for (Map<String, String> g : m.giftUse)
                if (inMonths(g.getOrDefault("01", ""), r.g("1304"), 1)) p.grp("5579", g, F5579);
        }

        // ---------------------------------------------------------- receipts

        static String productLine(String code, long price, long count, long discount, String name) {
            return String.format("%-20s%10d%10d%5d", code, price, count, discount) + " ".repeat(21) + name + " ";
        }

        static long total(Map<String, String> rc) {
            long t = 0;
            for (String it : rc.getOrDefault("items", "").split(";")) {
                String[] f = it.split(":");
                if (f.length >= 3) t += num(f[1], 0) * num(f[2], 0);
            }
            return t;
        }

        void receipts(Req r, Resp p) {
            Member m = auth(r);
            for (Map<String, String> rc : m.receipts) {
                if (!inMonths(rc.get("date"), r.g("1304"), 2)) continue;
                long total = total(rc);
                p.b.append("<T5542>");
                p.f("554201", x100(total)).f("554202", rc.get("date")).f("554203", rc.getOrDefault("time", "120000"))
                        .f("554204", rc.getOrDefault("store", "")).f("554205", rc.getOrDefault("terminal", "POS01"))
                        .f("554207", rc.getOrDefault("store", "")).f("554208", "").f("554209", rc.get("invoice"))
                        .f("554210", x100(total));
                for (String pay : rc.getOrDefault("pays", "").split(";")) {
                    String[] f = pay.split(":");
                    if (f.length >= 2) p.f("554211", String.format("%-10s%10d", "PAY", num(f[1], 0)) + f[0]);
                }
                int i = 1;
                for (String it : rc.getOrDefault("items", "").split(";")) {
                    String[] f = it.split(":");
                    if (f.length >= 3)
                        p.f("554212", productLine(String.format("P%04d", i++), num(f[1], 0), num(f[2], 0), f.length > 3 ? num(f[3], 100) : 100, f[0]));
                }
                long gain = num(rc.getOrDefault("gain", "0"), 0), used = num(rc.getOrDefault("used", "0"), 0);
                p.f("554213", "").f("554214", "").f("554217", "")
                        .f("554218", String.format("%10d%10d%10d", gain, used, num(rc.getOrDefault("after", String.valueOf(m.points)), 0)))
                        .f("554219", "").f("554220", "").f("554221", "").f("554222", "").f("554223", "").f("554224", "").f("554225", "")
                        .f("554226", rc.getOrDefault("rating", ""));
                p.b.append("</T5542>");
            }
        }

        void scanReceipt(Req r, Resp p) {
            Member m = auth(r);
            String no = r.g("5546").toUpperCase();
            for (Member x : members)
                for (Map<String, String> rc : x.receipts)
                    if (rc.get("invoice").equalsIgnoreCase(no)) throw new Err("94", "此發票已登錄");
            Map<String, String> scan = null;
            for (Map<String, String> s : cat("scan")) if (s.get("invoice").equalsIgnoreCase(no)) scan = s;
            if (scan == null) throw new Err("12", "查無此發票資料");
            long gain = num(scan.getOrDefault("gain", "0"), 0);
            m.points += gain;
            Map<String, String> rc = new LinkedHashMap<>(scan);
            rc.put("date", today());
            rc.put("time", now());
            rc.put("after", String.valueOf(m.points));
            m.receipts.add(rc);
            addPointHist(m, scan.getOrDefault("store", ""), total(scan), gain, 0, "發票登錄");
            Map<String, String> g = new HashMap<>();
            g.put("01", no);
            g.put("02", x100(gain));
            g.put("07", "N");
            p.grp("5532", g, F5532);
        }

        // ---------------------------------------------------------- coupons, gifts, points

        void paged(Req r, Resp p, List<Map<String, String>> items) {
            int off = (int) num(r.group("5596").getOrDefault("03", "0"), 0), size = 10;
            off = Math.max(0, Math.min(off, items.size()));
            int end = Math.min(items.size(), off + size);
            for (int i = off; i < end; i++) p.grp("5549", items.get(i), F5549);
            Map<String, String> c = new HashMap<>();
            c.put("01", String.valueOf(items.size()));
            c.put("02", String.valueOf(end));
            c.put("03", String.valueOf(off));
            c.put("04", String.valueOf(end - off));
            p.grp("5596", c, "01", "02", "03", "04");
        }

        void birthdayGifts(Req r, Resp p) {
            paged(r, p, auth(r).gifts);
        }

        /** T0483/T0484 are the point range (hundredths); 0 to 0 lists the free ones. */
        void generalGifts(Req r, Resp p) {
            auth(r);
            long lo = num(r.g("0483"), 0) / 100, hi = num(r.g("0484"), Long.MAX_VALUE / 100) / 100;
            List<Map<String, String>> list = new ArrayList<>();
            for (Map<String, String> g : cat("giftshop")) {
                long pts = num(g.getOrDefault("22", "0"), 0) / 100;
                if (pts >= lo && pts <= hi) list.add(g);
            }
            paged(r, p, list);
        }

        Map<String, String> asCoupon(Map<String, String> src) {
            Map<String, String> c = new LinkedHashMap<>();
            c.put("01", newId("CP"));
            c.put("02", src.getOrDefault("02", ""));
            c.put("03", "100");
            c.put("04", "0");
            c.put("05", src.getOrDefault("05", "100"));
            c.put("07", src.getOrDefault("ctype", "N"));
            for (String k : new String[]{"08", "09", "10", "13", "18", "37"}) c.put(k, src.getOrDefault(k, ""));
            c.put("30", today());
            c.put("38", src.getOrDefault("38", "1"));
            c.put("50", src.getOrDefault("50", "1"));
            return c;
        }

        void exchange(Req r, Resp p) {
            Member m = auth(r);
            Map<String, String> g = r.group("5549");
            String id = g.getOrDefault("01", "");
            Map<String, String> gift = coupon(m.gifts, id);
            long qty = 1;
            boolean birthday = gift != null;
            if (!birthday) {
                gift = coupon(cat("giftshop"), id);
                if (gift == null) throw new Err("05", "查無此兌換品項");
                qty = Math.max(1, num(g.getOrDefault("03", "100"), 100) / 100);
            }
            long cost = num(gift.getOrDefault("22", "0"), 0) / 100 * qty;
            if (cost > m.points) throw new Err("51", "點數不足");
            m.points -= cost;
            if (birthday) {
                m.gifts.remove(gift);
                Map<String, String> c = asCoupon(gift);
                c.put("01", gift.get("01"));
                m.coupons.add(c);
            } else {
                for (long i = 0; i < qty; i++) {
                    Map<String, String> c = asCoupon(gift);
                    c.put("05", "100"); // a gift-shop item's 05 is its product name; a coupon's is its count
                    m.coupons.add(c);
                }
            }
            if (cost > 0) addPointHist(m, "APP兌換", 0, 0, cost, "點數兌換");
            Map<String, String> u = new HashMap<>();
            u.put("01", today());
            u.put("02", now());
            u.put("03", x100(qty));
            u.put("04", gift.getOrDefault("13", ""));
            u.put("05", gift.getOrDefault("13", ""));
            u.put("06", String.valueOf(qty));
            u.put("07", "APP");
            u.put("08", "兌換成功");
            u.put("09", today() + now());
            u.put("11", x100(cost));
            m.giftUse.add(u);
        }

        void giveCoupon(Req r, Resp p) {
            Member m = auth(r);
            Map<String, String> g = r.group("5549");
            Map<String, String> c = coupon(m.coupons, g.getOrDefault("01", ""));
            if (c == null) throw new Err("05", "此票券已使用或不存在");
            if (!"1".equals(c.get("38"))) throw new Err("57", "此票券不可轉贈");
            Member friend = byCard(g.getOrDefault("29", ""));
            if (friend == null || friend == m) throw new Err("05", "查無受贈會員");
            markUsed(m, c, "轉贈 " + friend.name);
            Map<String, String> copy = new LinkedHashMap<>(c);
            copy.put("30", today());
            copy.put("31", m.phone);
            friend.coupons.add(copy);
        }

        void transfer(Req r, Resp p) {
            Member m = auth(r);
            Map<String, String> g = r.group("5537");
            Member friend = byCard(g.getOrDefault("01", ""));
            if (friend == null || friend == m) throw new Err("05", "查無受贈會員");
            String type = g.getOrDefault("07", "10");
            if (!type.matches("01|10|17")) throw new Err("30", "錢包類別錯誤");
            long amount = num(g.getOrDefault("03", "0"), 0) / 100;
            if (amount <= 0) throw new Err("30", "轉贈數量錯誤");
            if (amount > m.wallet(type)) throw new Err("51", "餘額不足");
            m.addWallet(type, -amount);
            friend.addWallet(type, amount);
            addWalletHist(m, type, "-", amount, "轉贈給" + friend.name, "轉贈");
            addWalletHist(friend, type, "+", amount, m.name + "轉贈", "受贈");
        }

        void findFriend(Req r, Resp p) {
            Member f = byPhone(r.g("0203"));
            if (f == null) throw new Err("N4", "查無此手機號碼的會員"); // N4: no member; the app shows its own hint
            Map<String, String> g = new HashMap<>();
            g.put("01", f.card);
            g.put("03", f.name);
            g.put("07", f.gender);
            p.grp("0299", g, "01", "03", "07");
        }

        /** A reward QR is "QR<count>,<link>": the link must be known, and a member may use it count times. */
        void qrReward(Req r, Resp p) {
            Member m = auth(r);
            String link = r.g("5503");
            Map<String, String> rw = null;
            for (Map<String, String> x : cat("reward")) if (x.get("link").equals(link)) rw = x;
            if (rw == null) throw new Err("12", "無效的活動條碼");
            int allowed = (int) Math.max(1, num(r.g("5575"), 1));
            int usedTimes = m.rewardUses.getOrDefault(link, 0);
            if (usedTimes >= allowed) throw new Err("57", "此活動條碼已兌換過");
            m.rewardUses.put(link, usedTimes + 1);
            long pts = num(rw.getOrDefault("points", "0"), 0);
            m.points += pts;
            addPointHist(m, rw.getOrDefault("name", ""), 0, pts, 0, "活動贈點");
            Map<String, String> g = new HashMap<>();
            g.put("02", x100(pts));
            g.put("06", rw.getOrDefault("name", ""));
            p.grp("5532", g, F5532);
        }

        void luckyGame(Req r, Resp p) {
            Member m = auth(r);
            Map<String, String> app = apps.getOrDefault("APP02", new HashMap<>());
            long plays = num(app.getOrDefault("v", "0").split("\n")[0], 0);
            String t = today();
            if (t.compareTo(app.getOrDefault("v4", "0")) < 0 || t.compareTo(app.getOrDefault("v5", "0")) > 0)
                throw new Err("57", "不在活動期間內");
            if (m.games >= plays) throw new Err("57", "遊戲次數已用完");
            List<Map<String, String>> awards = cat("award");
            if (awards.isEmpty()) throw new Err("96", "活動尚未設定");
            Map<String, String> a = awards.get(m.games % awards.size());
            m.games++;
            String name = a.getOrDefault("name", "");
            if ("point".equals(a.get("kind"))) {
                long pts = num(a.getOrDefault("points", "0"), 0);
                m.points += pts;
                addPointHist(m, "幸運遊戲", 0, pts, 0, "遊戲贈點");
                Map<String, String> g = new HashMap<>();
                g.put("02", x100(pts));
                g.put("06", name);
                p.grp("5532", g, F5532);
            } else if ("coupon".equals(a.get("kind"))) {
                Map<String, String> c = asCoupon(a);
                m.coupons.add(c);
                p.grp("5549", c, F5549);
            }
            p.f("5574", a.getOrDefault("msg", name));
            p.f("0422", String.valueOf(m.games));
        }

        void stockDraw(Req r, Resp p) {
            Member m = auth(r);
            String type = r.g("5598");
            if (!type.matches("[SE]") || !m.roles.contains(type)) throw new Err("57", type.equals("E") ? "非員工身分" : "非股東身分");
            if (!m.idno.equalsIgnoreCase(r.g("0202")) || !m.name.equals(r.g("0233"))) throw new Err("55", "身分證字號或姓名不符");
            String key = type + today().substring(0, 4);
            if (m.drawn.contains(key)) throw new Err("94", "本年度已領取");
            int n = 0;
            for (Map<String, String> t : cat("sdraw")) {
                if (!type.equals(t.get("type"))) continue;
                m.coupons.add(asCoupon(t));
                n++;
            }
            if (n == 0) throw new Err("96", "尚無可領取的票券");
            m.drawn.add(key);
            p.msg = "領取成功";
        }

        // ---------------------------------------------------------- messages, favourites, events

        void messages(Req r, Resp p) {
            Member m = byCard(r.g("0200"));
            if (m == null) return;
            for (Map<String, String> msg : m.msgs) {
                Map<String, String> g = new HashMap<>(msg);
                g.put("02", msg.getOrDefault("08", "0"));
                p.grp("5562", g, F5562);
            }
        }

        void message(Req r, boolean delete) {
            Member m = byCard(r.g("0200"));
            if (m == null) throw new Err("05", "查無會員資料");
            String id = r.group("5562").getOrDefault("01", "");
            for (Map<String, String> msg : m.msgs) {
                if (msg.get("01").equals(id)) {
                    if (delete) m.msgs.remove(msg);
                    else msg.put("08", "1");
                    return;
                }
            }
            throw new Err("05", "查無此訊息");
        }

        void events(Req r, Resp p, String sub) {
            auth(r);
            if (sub.equals("I")) {
                for (Map<String, String> e : cat("event")) p.grp("5568", e, F5568);
                return;
            }
            Map<String, String> req = r.group("5568");
            Map<String, String> ev = null;
            for (Map<String, String> e : cat("event")) if (e.get("01").equals(req.getOrDefault("01", ""))) ev = e;
            if (ev == null) throw new Err("05", "查無此活動");
            if (today().compareTo(ev.getOrDefault("02", "99999999")) > 0) throw new Err("57", "活動已結束");
            Map<String, String> out = new HashMap<>(ev);
            for (Map.Entry<String, String> e : req.entrySet()) if (!e.getValue().isEmpty()) out.put(e.getKey(), e.getValue());
            p.f("3700", today().substring(2) + now());
            p.grp("5568", out, F5568);
        }

        void ecToken(Req r, Resp p) {
            Member m = auth(r);
            m.ecToken = "EC" + Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE).toUpperCase();
            p.f("0231", m.ecToken);
        }

        // ---------------------------------------------------------- catalogue

        void counters(Req r, Resp p) {
            Map<String, String> q = r.group("4213");
            String type = q.getOrDefault("04", "");
            List<Map<String, String>> all = cat("counter");
            if (type.equals("FLOOR")) {
                String text = q.getOrDefault("05", "");
                for (Map<String, String> c : all)
                    if (c.getOrDefault("03", "").contains(text) || c.getOrDefault("02", "").contains(text)) p.grp("4214", c, F4214);
            } else if (!type.isEmpty()) {
                for (Map<String, String> c : all) if (type.equals(c.get("04"))) p.grp("4214", c, F4214);
            } else if (!r.extras().isEmpty()) {
                Set<String> keys = r.extraValues();
                for (Map<String, String> c : all) {
                    boolean hit = false;
                    for (String v : c.values()) hit |= keys.contains(v);
                    if (hit) p.grp("4214", c, F4214);
                }
            } else {
                for (Map<String, String> c : all) p.grp("4214", c, F4214);
            }
        }

        void edm(Resp p) {
            for (Map<String, String> e : cat("edm")) {
                p.b.append("<T5553>");
                // The app shows T555301 as the flyer's cover, and reads each page as a 3-character
                // page number followed by the image address (StringParser.getSubstringEDMPageString).
                p.f("555301", e.getOrDefault("05", ""));
                int n = 0;
                for (String page : e.getOrDefault("02", "").split(";")) if (!page.isEmpty()) p.f("555302", String.format("%03d", ++n) + page);
                p.f("555303", e.getOrDefault("03", "")).f("555304", e.getOrDefault("04", "")).f("555305", e.getOrDefault("05", ""));
                p.b.append("</T5553>");
            }
        }

        void weather(Resp p) {
            for (Map<String, String> w : cat("weather")) {
                Map<String, String> g = new HashMap<>(w);
                g.put("10", dates("${d+" + num(w.getOrDefault("day", "0"), 0) + "}"));
                p.grp("55B2", g, F55B2);
            }
        }

        void appData(Resp p) {
            p.b.append("<T5588>");
            p.f("558899", version);
            p.b.append("</T5588>");
            for (Map<String, String> a : apps.values()) {
                p.b.append("<T5595>");
                p.f("559502", a.get("name"));
                for (String v : a.getOrDefault("v", "").split("\n")) p.f("559503", v);
                if (a.containsKey("v4")) p.f("559504", a.get("v4"));
                if (a.containsKey("v5")) p.f("559505", a.get("v5"));
                p.b.append("</T5595>");
            }
        }
    }
}
