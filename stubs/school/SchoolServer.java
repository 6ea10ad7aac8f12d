/*
 * Stand-in for the school's server, which can't be had here. It answers the app's requests from
 * its own seed data (stubs/seed.txt) kept in memory, so commands that write change what later
 * reads show. Built on the JDK's HTTP server alone.
 *
 * Start: javac -d target/stubs stubs/school/*.java && java -cp target/stubs school.SchoolServer [port]
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

public class SchoolServer {

    /** The separator between a key and its value in a request. */
    public static final char SEP = '\u0152';

    /** The seed's tables by name, each a list of rows; a row maps column to value. */
    public final Map<String, List<Map<String, String>>> data = new LinkedHashMap<>();
    /** Stored files by name: the seed's stubs/files, and whatever is uploaded later. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** The commands of api/app, by name. A command takes the request's keys (any case) and answers the XML. */
    public final Map<String, Function<Map<String, String>, String>> commands = new HashMap<>();
    /** Each api/app request's URI as it came, as a server's access log keeps them. */
    public final List<String> log = new ArrayList<>();
    public final HttpServer http;

    public SchoolServer(int port, Path dir) throws IOException {
        load(dir.resolve("seed.txt"));
        try (DirectoryStream<Path> stored = Files.newDirectoryStream(dir.resolve("files"))) {
            for (Path p : stored) files.put(p.getFileName().toString(), Files.readAllBytes(p));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/app/", this::app);
        http.createContext("/files/", ex -> {
            byte[] body = files.get(URLDecoder.decode(ex.getRequestURI().getRawPath().substring("/files/".length()), "UTF-8"));
            send(ex, body == null ? 404 : 200, body == null ? "not found".getBytes(StandardCharsets.UTF_8) : body);
        });
        commands.put("getlogin", this::getlogin);
        Calendars.install(this);
        Lessons.install(this);
        Records.install(this);
        Leaves.install(this);
        Media.install(this);
        Account.install(this);
    }

    public static void main(String[] args) throws IOException {
        SchoolServer server = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Paths.get("stubs"));
        server.http.start();
        System.out.println("School server stand-in on http://localhost:" + server.port() + "/");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Reads the seed: "[table]" opens a table, its next line names the columns, each later line is a row; '|' separates. */
    private void load(Path seed) throws IOException {
        String[] columns = null;
        List<Map<String, String>> table = null;
        for (String line : Files.readAllLines(seed, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                table = new ArrayList<>();
                data.put(line.substring(1, line.indexOf(']')), table);
                columns = null;
            } else if (columns == null) {
                columns = line.split("\\|", -1);
            } else {
                String[] values = line.split("\\|", -1);
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) row.put(columns[i], i < values.length ? values[i] : "");
                table.add(row);
            }
        }
    }

    private void app(HttpExchange ex) throws IOException {
        String[] parts = params(ex);
        Map<String, String> keys = keys(parts);
        Function<Map<String, String>, String> command = commands.get(parts[0]);
        if (command == null) {
            send(ex, 400, ("unknown command " + parts[0]).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String xml;
        synchronized (this) {
            log.add(ex.getRequestURI().toString());
            xml = command.apply(keys);
        }
        send(ex, 200, ("\"\\\"" + xml + "\\\"\"").getBytes(StandardCharsets.UTF_8));
    }

    /** The request's Params (in the URL, or in a POST's form body), decoded and split at '~': the command, then its "KeyŒValue" parts. */
    public static String[] params(HttpExchange ex) throws IOException {
        String query = ex.getRequestMethod().equals("POST") ? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : ex.getRequestURI().getRawQuery();
        int at = query == null ? -1 : query.indexOf("Params=");
        return (at < 0 ? "" : URLDecoder.decode(query.substring(at + 7), "UTF-8")).split("~");
    }

    /** The keys of a request's parts after the command, by name in any case. */
    public static Map<String, String> keys(String[] parts) {
        Map<String, String> keys = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < parts.length; i++) {
            int at = parts[i].indexOf(SEP);
            if (at > 0) keys.put(parts[i].substring(0, at), parts[i].substring(at + 1));
        }
        return keys;
    }

    public static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply: the first list's rows as Table, the next as Table1, then Table2. */
    @SafeVarargs
    public static String dataSet(List<Map<String, String>>... tables) {
        StringBuilder xml = new StringBuilder("<NewDataSet>");
        for (int t = 0; t < tables.length; t++) {
            String name = t == 0 ? "Table" : "Table" + t;
            for (Map<String, String> row : tables[t]) {
                xml.append('<').append(name).append('>');
                for (Map.Entry<String, String> cell : row.entrySet()) {
                    xml.append('<').append(cell.getKey()).append('>').append(escape(cell.getValue()))
                            .append("</").append(cell.getKey()).append('>');
                }
                xml.append("</").append(name).append('>');
            }
        }
        return xml.append("</NewDataSet>").toString();
    }

    public static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A table of the seed. */
    public List<Map<String, String>> rows(String table) {
        return data.get(table);
    }

    /** The first row of a table whose column holds the value, or null. */
    public Map<String, String> find(String table, String column, String value) {
        for (Map<String, String> row : rows(table)) {
            if (row.get(column).equals(value)) return row;
        }
        return null;
    }

    /** The rows of a table whose column holds the value, each cut to the given columns as pick does. */
    public List<Map<String, String>> select(String table, String column, String value, String... columns) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows(table)) {
            if (row.get(column).equals(value)) out.add(pick(row, columns));
        }
        return out;
    }

    /** A reply row: the given columns of a data row, in that order; "Name=Column" renames one. */
    public static Map<String, String> pick(Map<String, String> row, String... columns) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String column : columns) {
            int eq = column.indexOf('=');
            out.put(eq < 0 ? column : column.substring(0, eq), row.get(eq < 0 ? column : column.substring(eq + 1)));
        }
        return out;
    }

    /** The school's current session. */
    public Map<String, String> school() {
        return rows("school").get(0);
    }

    private String getlogin(Map<String, String> p) {
        List<Map<String, String>> table = new ArrayList<>();
        List<Map<String, String>> slides = new ArrayList<>();
        List<Map<String, String>> about = new ArrayList<>();
        Map<String, String> user = find("users", "Username", p.getOrDefault("username", ""));
        if (user != null && user.get("pwd").equals(p.get("Password"))) {
            Map<String, String> row = pick(user, "LoginID", "ClassID", "Username", "pwd", "StudentName=Name", "RollNo");
            row.put("ClassName", find("classes", "ClassID", user.get("ClassID")).get("ClassName"));
            row.putAll(pick(user, "UserID"));
            row.putAll(pick(school(), "SessionID", "SchoolID"));
            row.putAll(pick(user, "ImageURL"));
            table.add(row);
            for (Map<String, String> slide : rows("slides")) slides.add(pick(slide, "ImageURL"));
            about.add(pick(school(), "AboutSchool"));
        }
        return dataSet(table, slides, about);
    }
}
