/*
 * Part of the stand-in for the app's backend, which can't be had (see Backend.java): the users, items, albums
 * and kawaiis in memory, seeded from stubs/backend/seed.txt, and every answer computed from them.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URI;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Comparator.comparingInt;

final class Store {
    static final String HOST = "http://m.photo-gallery.example/";

    static final class User { int id, cover; String name, url; byte[] icon; final Set<Integer> follows = new TreeSet<>(); }

    static final class Item { int id, user, flg, seq; String title, color; List<String> tags; byte[] data; }

    static final class Album { int id, user; String name; final List<Integer> items = new ArrayList<>(); final Set<Integer> followers = new TreeSet<>(); }

    static final TreeMap<Integer, User> users = new TreeMap<>();
    static final TreeMap<Integer, Item> items = new TreeMap<>();
    static final TreeMap<Integer, Album> albums = new TreeMap<>();
    static final List<Map<String, String>> reviews = new ArrayList<>(), logs = new ArrayList<>();
    static int seq;
    static final Pattern ID = Pattern.compile("/(\\d{1,9})(?=[./]|$)");
    static final Comparator<Item> NEWEST = comparingInt(i -> -i.seq);

    static void seed(Path file) throws IOException {
        users.clear();
        items.clear();
        albums.clear();
        reviews.clear();
        logs.clear();
        seq = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            int id = Integer.parseInt(f[1]);
            switch (f[0]) {
                case "user" -> {
                    User u = user(id, f[2], f[3].isEmpty() ? icon(id) : f[3]);
                    u.cover = num(f[4], 0);
                    u.follows.addAll(ids(f[5]));
                }
                case "item" -> add(id, Integer.parseInt(f[2]), f[3], f[4], Integer.parseInt(f[5]), f[6], null);
                case "album" -> {
                    Album a = album(id, Integer.parseInt(f[2]), f[3]);
                    a.items.addAll(ids(f[4]));
                    a.followers.addAll(ids(f[5]));
                }
                default -> throw new IOException("bad seed line: " + line);
            }
        }
    }

    static User user(int id, String name, String url) {
        User u = new User();
        u.id = id;
        u.name = name;
        u.url = url;
        users.put(id, u);
        return u;
    }

    static Item add(int id, int user, String title, String color, int flg, String tags, byte[] data) {
        Item it = new Item();
        it.id = id;
        it.user = user;
        it.title = title;
        it.color = color;
        it.flg = flg;
        it.tags = Arrays.stream(tags == null ? new String[0] : tags.split(",")).map(String::trim).filter(t -> !t.isEmpty()).toList();
        it.data = data;
        it.seq = ++seq;
        items.put(id, it);
        return it;
    }

    static Album album(int id, int user, String name) {
        Album a = new Album();
        a.id = id;
        a.user = user;
        a.name = name;
        albums.put(id, a);
        return a;
    }

    static List<Integer> ids(String s) {
        return Arrays.stream(s.trim().split("\\s+")).filter(x -> !x.isEmpty()).map(Integer::valueOf).toList();
    }

    static int num(String s, int d) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return d;
        }
    }

    static String icon(int userId) {
        return HOST + "icons/" + userId + ".png";
    }

    static String url(Item it) {
        return HOST + "images/" + it.id + (it.data == null ? ".png" : ".jpg");
    }

    static int kawaii(int itemId) {
        return (int) albums.values().stream().filter(a -> a.items.contains(itemId)).count();
    }

    static User user(Map<String, String> p, String key) {
        return users.get(num(p.get(key), -1));
    }

    static int next(TreeMap<Integer, ?> m) {
        return m.isEmpty() ? 1 : m.lastKey() + 1;
    }

    /** Page "page" (from 0) of n entries. */
    static <T> List<T> page(List<T> l, Map<String, String> p, int n) {
        long from = Math.min(l.size(), Math.max(0, num(p.get("page"), 0)) * (long) Math.max(0, n));
        return l.subList((int) from, (int) Math.min(l.size(), from + Math.max(0, n)));
    }

    static J status(boolean ok) {
        return o("status", String.valueOf(ok));
    }

    static J itemJ(Item it) {
        return o("id", it.id, "url", url(it), "item_flg", it.flg, "title", it.title, "color", it.color, "kawaii_num", kawaii(it.id));
    }

    static List<J> items(Stream<Item> s, Map<String, String> p, int n) {
        return page(s.toList(), p, n).stream().map(Store::itemJ).toList();
    }

    /** The answer to a request: JSON (J), picture bytes, a redirect (URI), or null for 404. */
    static Object answer(String method, String path, Map<String, String> p, Map<String, byte[]> f) throws IOException {
        Matcher m = ID.matcher(path);
        int id = m.find() ? Integer.parseInt(m.group(1)) : -1;
        String key = id < 0 ? path : path.substring(0, m.start()) + "/#" + path.substring(m.end());
        User me = user(p, "user_id");
        switch (method + " " + key) {
            case "GET /items.json": {
                String tag = p.get("tag"), sort = p.get("sort");
                Comparator<Item> c = "welcome".equals(sort) ? comparingInt(i -> i.id)
                        : "hot".equals(sort) ? Comparator.<Item>comparingInt(i -> -kawaii(i.id)).thenComparingInt(i -> -i.id) : NEWEST;
                return o("items", items(items.values().stream().filter(i -> tag == null || i.tags.contains(tag)).sorted(c), p, num(p.get("item_num"), 20)));
            }
            case "POST /items.json": {
                byte[] img = f.get("image");
                if (img == null || img.length == 0 || me == null) return status(false);
                Item it = add(next(items), me.id, "", average(img), 0, p.get("tag"), img);
                return o("status", "true", "item_id", it.id);
            }
            case "GET /users.json": {
                Set<Integer> fl = me == null ? Set.of() : me.follows;
                return o("items", items(items.values().stream().filter(i -> fl.contains(i.user)).sorted(NEWEST), p, num(p.get("item_num"), 20)));
            }
            case "POST /users.json": {
                int u = next(users);
                user(u, "", icon(u));
                return o("status", "true", "user_id", u);
            }
            case "GET /users/#.json": {
                User u = users.get(id);
                if (u == null) return null;
                Item cover = items.get(u.cover);
                J user = o("user_id", u.id, "name", u.name, "url", u.url, "cover_url", cover == null ? "" : url(cover));
                return o("user", user, "items", items(items.values().stream().filter(i -> i.user == u.id).sorted(NEWEST), p, num(p.get("item_num"), 21)));
            }
            case "PUT /users/#.json": {
                User u = users.get(id);
                String cover = p.get("cover_item_id"), name = p.get("user_name");
                if (u == null || cover != null && !items.containsKey(num(cover, -1))) return status(false);
                if (name != null) u.name = name;
                if (cover != null) u.cover = num(cover, -1);
                if (f.get("image") != null) {
                    u.icon = f.get("image");
                    u.url = icon(u.id);
                }
                return status(true);
            }
            case "GET /follow_list/#.json": {
                Stream<User> s = "follower".equals(p.get("flg")) ? users.values().stream().filter(u -> u.follows.contains(id))
                        : users.containsKey(id) ? users.get(id).follows.stream().map(users::get).filter(Objects::nonNull) : Stream.empty();
                return o("users", page(s.map(u -> o("user_id", u.id, "user_name", u.name, "url", u.url,
                        "follow_flg", me != null && me.follows.contains(u.id))).toList(), p, 20));
            }
            case "POST /follow.json": {
                User x = user(p, "following_user_id");
                if (me == null || x == null) return status(false);
                if ("true".equals(p.get("valid_flg"))) me.follows.add(x.id);
                else me.follows.remove(x.id);
                return status(true);
            }
            case "GET /albums.json": {
                int k = num(p.get("kawaii_num"), 4);
                return o("albums", page(albums.values().stream().filter(a -> me != null && a.user == me.id).map(a -> o("id", "" + a.id, "name", a.name,
                        "kawaii_num", a.items.size(), "kawaiis", a.items.stream().limit(Math.max(0, k)).map(i -> o("url", url(items.get(i)))).toList()))
                        .toList(), p, 10));
            }
            case "POST /albums.json": {
                if (me == null) return status(false);
                Album a = album(next(albums), me.id, p.getOrDefault("name", ""));
                return o("status", "true", "album_id", "" + a.id);
            }
            case "GET /albums/#.json": {
                Album a = albums.get(id);
                if (a == null) return null;
                J album = o("id", "" + a.id, "name", a.name, "user_id", a.user, "follow_flg", me != null && a.followers.contains(me.id));
                return o("album", album, "kawaiis", page(a.items, p, 20).stream().map(i -> itemJ(items.get(i))).toList());
            }
            case "GET /check_kawaii_exist.json": {
                int item = num(p.get("item_id"), -1);
                Optional<Album> a = albums.values().stream().filter(x -> me != null && x.user == me.id && x.items.contains(item)).findFirst();
                return o("status", a.isPresent(), "album_id", a.map(x -> "" + x.id).orElse(""));
            }
            case "POST /kawaiis.json": {
                Album a = albums.get(num(p.get("album_id"), -1));
                int item = num(p.get("item_id"), -1);
                boolean ok = a != null && me != null && a.user == me.id && items.containsKey(item) && !a.items.contains(item);
                if (ok) a.items.add(0, item);
                return status(ok);
            }
            case "POST /album_follow.json": {
                Album a = albums.get(num(p.get("album_id"), -1));
                if (a == null || me == null) return status(false);
                if ("true".equals(p.get("valid_flg"))) a.followers.add(me.id);
                else a.followers.remove(me.id);
                return status(true);
            }
            case "POST /review.json":
            case "POST /log_data.json":
                (path.startsWith("/review") ? reviews : logs).add(new LinkedHashMap<>(p));
                return status(true);
            case "GET /items/#.json": {
                Item it = items.get(id);
                if (it == null) return null;
                User u = users.get(it.user);
                return o("item", o("id", it.id, "url", url(it), "title", it.title, "tags", it.tags, "kawaii_num", kawaii(it.id),
                        "item_flg", it.flg, "color", it.color, "user", o("user_id", u.id, "name", u.name, "url", u.url)));
            }
            case "GET /images/#.png":
            case "GET /images/#.jpg": {
                Item it = items.get(id);
                if (it == null || !url(it).endsWith(path)) return null;
                return it.data != null ? it.data : png(Integer.parseInt(it.color.substring(1), 16));
            }
            case "GET /icons/#.png": {
                User u = users.get(id);
                return u == null ? null : u.icon != null ? u.icon : png(Color.HSBtoRGB(id * 0.23f % 1f, 0.45f, 0.95f));
            }
            case "GET /#/picture":
                return users.containsKey(id) ? URI.create(icon(id)) : null;
            default:
                return null;
        }
    }

    static byte[] png(int rgb) throws IOException {
        BufferedImage im = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[120 * 120];
        Arrays.fill(px, rgb);
        im.setRGB(0, 0, 120, 120, px, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** An uploaded picture's colour: the average of its pixels, or grey when it can't be read. */
    static String average(byte[] img) {
        try {
            BufferedImage im = ImageIO.read(new ByteArrayInputStream(img));
            long r = 0, g = 0, b = 0, n = 0;
            int sx = Math.max(1, im.getWidth() / 32), sy = Math.max(1, im.getHeight() / 32);
            for (int y = 0; y < im.getHeight(); y += sy)
                for (int x = 0; x < im.getWidth(); x += sx, n++) {
                    int c = im.getRGB(x, y);
                    r += c >> 16 & 255;
                    g += c >> 8 & 255;
                    b += c & 255;
                }
            return String.format("#%02x%02x%02x", r / n, g / n, b / n);
        } catch (Exception e) {
            return "#cccccc";
        }
    }

    /** Hand-written JSON: o("k", v, ...) makes an object; values are J, Number, Boolean, Collection or text. */
    record J(String s) {
        @Override
        public String toString() {
            return s;
        }
    }

    static J o(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            b.append(i > 0 ? "," : "").append(q((String) kv[i])).append(':').append(v(kv[i + 1]));
        return new J(b.append('}').toString());
    }

    static String v(Object x) {
        if (x instanceof J || x instanceof Number || x instanceof Boolean) return x.toString();
        if (x instanceof Collection) return ((Collection<?>) x).stream().map(Store::v).collect(Collectors.joining(",", "[", "]"));
        return q(String.valueOf(x));
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
