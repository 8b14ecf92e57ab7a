/*
 * Stand-in for the content server and the DRM (licence) server, with a billing stand-in in
 * purchase.do. It reads its catalogue from stubs/catalogue.txt and computes each answer from the
 * request, in the byte layout that BillboardClient.handleResponse reads for that request's type.
 * The DRM part always refuses. Images are sent with length 0 (no art).
 * Run: java stubs/StandInServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer
{
    private static boolean paid;
    private final List<String[]> catalogue = new ArrayList<>();
    // what each caller bought: phone -> records {id, artist, song or null}
    private final Map<String, List<String[]>> purchases = new HashMap<>();
    private int nextPurchase = 1;

    /** The billing stand-in answers unpaid until a test's own call sets it paid. */
    public static void setPaid(boolean value)
    {
        paid = value;
    }

    public static HttpServer start(int port) throws IOException
    {
        StandInServer server = new StandInServer();
        for (String line : Files.readAllLines(Paths.get("stubs/catalogue.txt")))
            if (!line.startsWith("#") && !line.isEmpty())
                server.catalogue.add(line.split("\\|", -1));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", server::handle);
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException
    {
        start(Integer.parseInt(args[0]));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
            {
                int eq = pair.indexOf('=');
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        String path = exchange.getRequestURI().getPath();
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String caller = exchange.getRequestHeaders().getFirst("x-nm-subno");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String type = "application/octet-stream";
        switch (path)
        {
            case "/drm": drm(out, q); break;
            case "/collection.do": collection(out, q, caller); break;
            case "/chart.do": chart(out, q); break;
            case "/preview.do": preview(out, q, host); break;
            case "/tone.mid": tone(out, q); type = "audio/midi"; break;
            case "/artist.do": artist(out, q); break;
            case "/genre.do": genres(out); break;
            case "/news.do": news(out, q); break;
            case "/newslist.do": newsList(out, "0", "News & Reviews"); break;
            case "/reviewlist.do": newsList(out, q.get("id"), q.get("name")); break;
            case "/review.do": review(out, q); break;
            case "/concertsrch.do": concerts(out, q, host); break;
            case "/quiz.do": quiz(out); break;
            case "/purchase.do": purchase(out, q, caller); break;
            default: exchange.sendResponseHeaders(404, -1); exchange.close(); return;
        }
        byte[] body = bytes.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(body);
        }
    }

    private List<String[]> records(String kind, int field, String value)
    {
        List<String[]> found = new ArrayList<>();
        for (String[] r : catalogue)
            if (r[0].equals(kind) && (value == null || r[field].equals(value)))
                found.add(r);
        return found;
    }

    private String[] record(String kind, String id)
    {
        List<String[]> found = records(kind, 1, id);
        return found.isEmpty() ? null : found.get(0);
    }

    private static void result(DataOutputStream out, int code, String text) throws IOException
    {
        out.writeInt(code);
        out.writeUTF(text);
    }

    private void drm(DataOutputStream out, Map<String, String> q) throws IOException
    {
        if ("Dc".equals(q.get("Q")))
        {
            result(out, 0, "Unsubscribe refused: the licence server does not know this subscription.");
            return;
        }
        for (int i = 0; i < 4; i++)
            out.writeUTF("");
        out.writeInt(0);
        out.writeUTF(q.getOrDefault("U", ""));
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF("");
        out.writeUTF("off");
        out.writeShort(0); // status 0: the licence is refused
    }

    /** The list layout: labels with codes, no lines, details when given, then ids. */
    private static void list(DataOutputStream out, String title, List<String> labels, List<Integer> codes, List<String> details, List<Integer> ids) throws IOException
    {
        out.writeUTF(title);
        out.writeInt(0);
        out.writeInt(labels.size());
        for (String s : labels)
            out.writeUTF(s);
        for (int c : codes)
            out.writeInt(c);
        out.writeInt(0);
        out.write(details == null ? 0 : 1);
        if (details != null)
            for (String s : details)
                out.writeUTF(s);
        for (int id : ids)
            out.writeInt(id);
    }

    private static void none(DataOutputStream out, String title, String message) throws IOException
    {
        List<String> labels = new ArrayList<>();
        labels.add(message);
        List<Integer> codes = new ArrayList<>();
        codes.add(19);
        list(out, title, labels, codes, null, codes);
    }

    private void collection(DataOutputStream out, Map<String, String> q, String caller) throws IOException
    {
        String type = q.get("type");
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        if (type.equals("1"))
        {
            for (String[] c : records("chart", 1, null))
            {
                labels.add(c[2]);
                codes.add(0);
                ids.add(Integer.parseInt(c[1]));
            }
            list(out, q.get("name"), labels, codes, null, ids);
        }
        else if (type.equals("11"))
        {
            for (String[] p : purchases.getOrDefault(caller, new ArrayList<>()))
                if (p[2] == null)
                {
                    labels.add(p[1]);
                    codes.add(0);
                    ids.add(Integer.parseInt(p[0]));
                }
            if (labels.isEmpty())
                none(out, "Alerts", "You have no alerts.");
            else
                list(out, "Alerts", labels, codes, null, ids);
        }
        else if (type.equals("2"))
        {
            // tones by one artist (its name) or by a genre's artists (a genre id)
            List<Integer> flags = new ArrayList<>();
            for (String[] t : records("tone", 1, null))
            {
                String[] a = record("artist", t[5]);
                if (a[2].equals(q.get("name")) || a[3].equals(q.get("id")))
                {
                    labels.add(t[4]);
                    codes.add(Integer.parseInt(t[1]));
                    flags.add(0);
                }
            }
            list(out, "Tones: " + q.get("name"), labels, codes, null, flags);
        }
        else
        {
            // the artists of a genre; each collection type has its own screen
            for (String[] a : records("artist", 3, q.get("id")))
            {
                labels.add(a[2]);
                codes.add(0);
                ids.add(Integer.parseInt(a[1]));
            }
            list(out, q.get("name") + " artists", labels, codes, null, ids);
        }
    }

    private void chart(DataOutputStream out, Map<String, String> q) throws IOException
    {
        List<String[]> tones = records("tone", 2, q.get("id"));
        out.writeUTF(q.get("name"));
        out.writeInt(0);
        out.writeInt(tones.size());
        for (int i = 0; i < tones.size(); i++)
            out.writeUTF("" + (i + 1));
        out.writeInt(tones.size());
        for (String[] t : tones)
            out.writeUTF(record("artist", t[5])[2]);
        out.writeInt(tones.size());
        for (String[] t : tones)
            out.writeUTF(t[4]);
        out.writeInt(tones.size());
        for (String[] t : tones)
            out.writeInt(Integer.parseInt(t[1]));
        for (String[] t : tones)
            out.writeInt(Integer.parseInt(t[3]));
    }

    private void preview(DataOutputStream out, Map<String, String> q, String host) throws IOException
    {
        String[] t = record("tone", q.get("id"));
        String artist = record("artist", t[5])[2];
        out.writeUTF(t[4]);
        out.writeInt(0);
        out.writeUTF(artist);
        String[] options = {"Buy ringtone", "Buy as message tone"};
        out.writeInt(options.length);
        for (String o : options)
            out.writeUTF(o);
        for (int i = 0; i < options.length; i++)
            out.writeInt(i);
        out.writeUTF(host + "/tone.mid?id=" + t[1]);
        out.writeUTF(t[4] + " by " + artist + ". Select Preview to hear it.");
        for (int i = 0; i < options.length; i++)
            out.writeInt(0);
        out.writeInt(Integer.parseInt(t[1]));
    }

    /** A one-track MIDI file: each catalogue note an eighth at 120 beats a minute. */
    private void tone(DataOutputStream out, Map<String, String> q) throws IOException
    {
        String[] notes = record("tone", q.get("id"))[6].split(" ");
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(notes.length * 8 + 4);
        for (String n : notes)
        {
            out.write(new byte[] {0, (byte) 0x90, Byte.parseByte(n), 100, 48, (byte) 0x80, Byte.parseByte(n), 0});
        }
        out.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
    }

    private void artist(DataOutputStream out, Map<String, String> q) throws IOException
    {
        String[] a = records("artist", 2, q.get("name")).get(0);
        List<String> labels = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        List<Integer> flags = new ArrayList<>();
        for (String[] t : records("tone", 5, a[1]))
        {
            labels.add(t[4]);
            ids.add(Integer.parseInt(t[1]));
            flags.add(0);
        }
        for (String[] n : records("news", 7, a[1]))
        {
            labels.add(n[2]);
            ids.add(Integer.parseInt(n[1]));
            flags.add(1);
        }
        labels.add(a[2]);
        ids.add(Integer.parseInt(a[1]));
        flags.add(2);
        out.writeUTF(a[2]);
        out.writeInt(0);
        out.writeUTF(a[4]);
        out.writeInt(labels.size());
        for (String s : labels)
            out.writeUTF(s);
        for (int i : ids)
            out.writeInt(i);
        for (int f : flags)
            out.writeInt(f);
    }

    private void genres(DataOutputStream out) throws IOException
    {
        List<String[]> genres = records("genre", 1, null);
        out.writeUTF("");
        out.writeInt(0);
        out.writeUTF("Artists");
        out.writeUTF("Genres");
        out.writeInt(genres.size());
        for (String[] g : genres)
            out.writeUTF(g[2]);
        for (String[] g : genres)
            out.writeInt(Integer.parseInt(g[1]));
        for (String[] g : genres)
            out.writeInt(Integer.parseInt(g[3]));
        out.writeInt(0);
    }

    private void news(DataOutputStream out, Map<String, String> q) throws IOException
    {
        String[] n = record("news", q.get("id"));
        out.writeUTF(n[2]);
        out.writeInt(0);
        out.writeUTF(n[4]);
        out.writeUTF(n[5]);
        out.writeUTF(n[6]);
        out.writeInt(0);
    }

    /** The news list (news id 0) or the reviews under one news entry, in the same layout. */
    private void newsList(DataOutputStream out, String id, String title) throws IOException
    {
        List<String[]> entries = id.equals("0") ? records("news", 1, null) : records("review", 2, id);
        out.writeUTF(title);
        out.writeInt(0);
        out.writeUTF(title);
        out.writeUTF("");
        out.writeInt(entries.size());
        for (String[] e : entries)
            out.writeUTF(id.equals("0") ? e[2] : e[3]);
        for (String[] e : entries)
            out.writeInt(Integer.parseInt(e[1]));
        for (String[] e : entries)
            out.writeInt(id.equals("0") ? Integer.parseInt(e[3]) : 0);
        out.writeInt(0);
    }

    private void review(DataOutputStream out, Map<String, String> q) throws IOException
    {
        String[] r = record("review", q.get("id"));
        out.writeUTF(r[3]);
        out.writeInt(0);
        for (int i = 4; i <= 8; i++)
            out.writeUTF(r[i]);
        out.writeInt(0);
    }

    /**
     * Searches by the one field given (an artist id wins over the name); each result's detail is
     * the URL of its venue's concerts, which are listed with no details.
     */
    private void concerts(DataOutputStream out, Map<String, String> q, String host) throws IOException
    {
        List<String> labels = new ArrayList<>();
        List<Integer> codes = new ArrayList<>();
        List<String> details = new ArrayList<>();
        for (String[] c : records("concert", 1, null))
        {
            String artist = record("artist", c[1])[2];
            boolean match;
            if (q.containsKey("artist"))
                match = q.containsKey("id") ? c[1].equals(q.get("id")) : contains(artist, q.get("artist"));
            else if (q.containsKey("venue"))
                match = contains(c[2], q.get("venue"));
            else
                match = contains(c[3], q.get("location"));
            if (match)
            {
                labels.add(artist + ", " + c[2] + ", " + c[3] + ", " + c[4]);
                codes.add(0);
                details.add(host + "/concertsrch.do?exact=venue&venue=" + URLEncoder.encode(c[2], "UTF-8"));
            }
        }
        if (labels.isEmpty())
            none(out, "Concerts", "No concerts found.");
        else
            list(out, "Concerts", labels, codes, q.containsKey("exact") ? null : details, codes);
    }

    private static boolean contains(String text, String part)
    {
        return part != null && !part.isEmpty() && text.toLowerCase().contains(part.toLowerCase());
    }

    private void quiz(DataOutputStream out) throws IOException
    {
        List<String[]> quiz = records("quiz", 1, null);
        out.writeInt(quiz.size());
        for (String[] r : quiz)
            out.writeUTF(r[1]);
        for (String[] r : quiz)
            out.writeUTF(r[2]);
    }

    /**
     * type 2: buys (add) an artist alert or a tone, or deletes an alert; type 3: answers the text
     * message preference or the profile that it was sent, as saved.
     */
    private void purchase(DataOutputStream out, Map<String, String> q, String caller) throws IOException
    {
        if (q.get("type").equals("3"))
        {
            String stored = q.containsKey("time")
                    ? "Text messages " + q.get("action") + " for time " + q.get("time")
                    : "Profile saved: phone " + q.get("name") + ", zip " + q.get("zip") + ", born " + q.get("birthyear") + "-" + q.get("birthmonth") + "-" + q.get("birthday") + ", nickname " + q.get("nickname");
            result(out, 1, stored);
            return;
        }
        List<String[]> mine = purchases.computeIfAbsent(q.get("phone"), k -> new ArrayList<>());
        if (q.get("action").equals("delete"))
        {
            boolean removed = mine.removeIf(p -> p[0].equals(q.get("id")));
            result(out, removed ? 1 : 0, removed ? "Alert for " + q.get("name") + " deleted." : "No such alert.");
        }
        else if (!paid)
        {
            result(out, 0, "Purchase declined: billing is not set up for this account.");
        }
        else
        {
            String song = q.get("extName");
            mine.add(new String[] {"" + nextPurchase++, q.get("name"), song});
            result(out, 1, song == null ? "Alert for " + q.get("name") + " added." : song + " by " + q.get("name") + " purchased.");
        }
    }
}
