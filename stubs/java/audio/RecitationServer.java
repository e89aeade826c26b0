/*
 * Stand-in for the recitation audio server (cdn.islamic.network), which cannot be reached here.
 * It serves GET /quran/audio/<bitrate>/<edition>/<verse>.mp3 on loopback for the ten reciters at
 * their bitrates and the spoken translation at 40, verses 1 to 6236, and 404 for anything else.
 * Each answer is a short WAV tone computed for that request (its pitch follows the verse), sent
 * as audio. Start it with `java -cp target/classes audio.RecitationServer [port]` and point the
 * app at it with -Dquran.audio.base=http://127.0.0.1:<port>/quran/audio/.
 */
package audio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RecitationServer {
    private static final Map<String, Integer> BITRATES = Map.ofEntries(
            Map.entry("ar.alafasy", 128), Map.entry("ar.abdurrahmaansudais", 192),
            Map.entry("ar.abdulbasitmurattal", 192), Map.entry("ar.husary", 128),
            Map.entry("ar.minshawi", 128), Map.entry("ar.parhizgar", 48),
            Map.entry("ar.mahermuaiqly", 128), Map.entry("ar.hudhaify", 128),
            Map.entry("ar.abdullahbasfar", 192), Map.entry("ar.shaatree", 128),
            Map.entry("fa.hedayatfarfooladvand", 40));
    private static final Pattern PATH = Pattern.compile("/quran/audio/(\\d+)/([a-z.]+)/(\\d+)\\.mp3");
    private final HttpServer server;

    public RecitationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The base address to give the app, e.g. http://127.0.0.1:8123/quran/audio/. */
    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/quran/audio/"; }

    public void stop() { server.stop(0); }

    private void answer(HttpExchange exchange) throws IOException {
        Matcher match = PATH.matcher(exchange.getRequestURI().getPath());
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod()) && match.matches()) {
            Integer bitrate = BITRATES.get(match.group(2));
            int verse = Integer.parseInt(match.group(3));
            if (bitrate != null && bitrate == Integer.parseInt(match.group(1)) && verse >= 1 && verse <= 6236)
                body = tone(220 + verse % 440);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        }
        exchange.close();
    }

    /** A quarter second of a sine tone as 8 kHz 16-bit mono WAV. */
    static byte[] tone(int hertz) {
        int rate = 8000, samples = rate / 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "RIFF"); writeInt(out, 36 + samples * 2); writeAscii(out, "WAVEfmt ");
        writeInt(out, 16); writeShort(out, 1); writeShort(out, 1); writeInt(out, rate);
        writeInt(out, rate * 2); writeShort(out, 2); writeShort(out, 16);
        writeAscii(out, "data"); writeInt(out, samples * 2);
        for (int i = 0; i < samples; i++) writeShort(out, (int) (8000 * Math.sin(2 * Math.PI * hertz * i / rate)));
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) { for (char c : text.toCharArray()) out.write(c); }
    private static void writeShort(ByteArrayOutputStream out, int value) { out.write(value & 255); out.write((value >> 8) & 255); }
    private static void writeInt(ByteArrayOutputStream out, int value) { writeShort(out, value & 0xffff); writeShort(out, value >>> 16); }

    public static void main(String[] args) throws IOException {
        RecitationServer server = new RecitationServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println("Recitation stand-in at " + server.base());
    }
}
