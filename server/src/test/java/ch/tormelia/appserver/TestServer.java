package ch.tormelia.appserver;

import ch.tormelia.appserver.util.ConfigDB;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A server root copied from the assembled one into a temporary folder, its options, and the
 * server process started from it as a user starts it.
 */
public class TestServer implements AutoCloseable {

    public final File root;
    public final int port = freePort();
    public final Map options = new Map(10);
    private final List<String> jvmArgs = new ArrayList<>();
    /** Words in front of the java command, e.g. "ip netns exec NAME". */
    public final List<String> prefix = new ArrayList<>();
    private Process process;
    private File out;

    public TestServer() throws IOException {
        // capitals in the name, as an installed root may have them on a case-sensitive file system
        root = Files.createTempDirectory("AppServer").toFile();
        copy(new File(System.getProperty("server.root")).toPath(), root.toPath());
        // DNS look-ups for mail go to a closed port on this machine and fall back to the domain
        jvmArgs.add("-Djava.naming.provider.url=dns://127.0.0.1:1");
        section("AppServer").put("ADMIN_EMAIL", "admin@localhost");
        section("AppServer").put("HOST", "localhost");
        section("AppServer").put("HTTP_PORT", "" + port);
        section("WMSServer");
        section("WMSAdapter");
    }

    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        try (var files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path t = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t);
                else Files.copy(p, t);
            }
        }
    }

    public Map section(String module) {
        if (options.get(module) == null) options.put(module, new Map(10));
        return (Map) options.get(module);
    }

    public TestServer option(String name, String value) {
        section("AppServer").put(name, value);
        return this;
    }

    public TestServer jvmArg(String arg) {
        jvmArgs.add(arg);
        return this;
    }

    public String url() {
        return "http://localhost:" + port;
    }

    public File file(String path) {
        return new File(root, path);
    }

    public File write(String path, String text) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    public String optionsFile() {
        return file("user/options/appserver.opt").getPath();
    }

    /** Writes the options, naming the root's folders, and loads them into this JVM's ConfigDB. */
    public TestServer configure() {
        option("ROOT_DIR", root.getPath()).option("SYSTEM_DIR", file("system").getPath());
        SerialOutputStream.saveObject(optionsFile(), options);
        ConfigDB.initialize(optionsFile());
        return this;
    }

    /** Writes the options file and starts the server; returns once it started or ended. */
    public TestServer start() throws Exception {
        SerialOutputStream.saveObject(optionsFile(), options);
        List<String> cmd = new ArrayList<>(prefix);
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.addAll(jvmArgs);
        cmd.add("-jar");
        cmd.add(file("system/bin/appserver.jar").getAbsolutePath());
        out = file("stdout.txt");
        process = new ProcessBuilder(cmd).directory(root).redirectErrorStream(true)
            .redirectOutput(out).start();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && process.isAlive() && !log().contains(" started on host ")) {
            Thread.sleep(100);
        }
        return this;
    }

    public String log() throws IOException {
        return out.exists() ? Files.readString(out.toPath(), StandardCharsets.ISO_8859_1) : "";
    }

    /** Waits up to the given seconds for a text in the log. */
    public boolean waitForLog(String text, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (log().contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** Waits for the process to end and returns its exit status, or -1 while it runs. */
    public int waitForExit(int seconds) throws Exception {
        return process.waitFor(seconds, TimeUnit.SECONDS) ? process.exitValue() : -1;
    }

    public boolean isAlive() {
        return process != null && process.isAlive();
    }

    /** Sends TERMINATE on standard input and returns the exit status. */
    public int stop() throws Exception {
        if (process.isAlive()) {
            OutputStream in = process.getOutputStream();
            in.write("TERMINATE\n".getBytes());
            in.flush();
        }
        return waitForExit(20);
    }

    /** Stops the server if it still runs and removes its root. */
    public void close() throws Exception {
        if (process != null && process.isAlive()) {
            stop();
            process.destroyForcibly().waitFor();
        }
        try (var files = Files.walk(root.toPath())) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** An HTTP answer: status line, headers and body. */
    public static class Answer {
        public final String head;
        public final byte[] body;

        Answer(byte[] all) {
            String s = new String(all, StandardCharsets.ISO_8859_1);
            int i = s.indexOf("\r\n\r\n");
            head = i < 0 ? s : s.substring(0, i);
            body = i < 0 ? new byte[0] : java.util.Arrays.copyOfRange(all, i + 4, all.length);
        }

        public int status() {
            return Integer.parseInt(head.split(" ")[1]);
        }

        public String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith(name.toLowerCase() + ":")) return line.substring(name.length() + 1).trim();
            }
            return null;
        }
    }

    /** Sends a raw request "METHOD /path" with extra header lines and a body. */
    public Answer request(String method, String path, String headers, byte[] body) throws IOException {
        try (Socket s = new Socket("localhost", port)) {
            OutputStream o = s.getOutputStream();
            String h = method + " " + path + " HTTP/1.0\r\nHost: localhost:" + port + "\r\n" + headers;
            if (body != null) h += "Content-Length: " + body.length + "\r\n";
            o.write((h + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) o.write(body);
            o.flush();
            return new Answer(readAnswer(s.getInputStream()));
        }
    }

    /** Reads the head and then Content-Length bytes of body, or up to the end of the stream. */
    static byte[] readAnswer(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c, length = -1;
        while (length < 0 && (c = in.read()) >= 0) {
            b.write(c);
            String head = b.toString(StandardCharsets.ISO_8859_1);
            if (head.endsWith("\r\n\r\n")) {
                String l = new Answer(b.toByteArray()).header("Content-Length");
                length = l == null ? Integer.MAX_VALUE : Integer.parseInt(l);
            }
        }
        byte[] buffer = new byte[8192];
        for (int n = 0; length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) > 0; length -= n) {
            b.write(buffer, 0, n);
        }
        return b.toByteArray();
    }

    public Answer get(String path) throws IOException {
        return request("GET", path, "", null);
    }

}
