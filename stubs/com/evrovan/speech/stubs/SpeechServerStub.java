package com.evrovan.speech.stubs;

import com.evrovan.speech.authentication.EncryptUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xiph.speex.SpeexDecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the servers the library talks to, on 127.0.0.1 with a plain socket loop. The JVM
 * proxy settings (http.proxyHost/http.proxyPort) send the library's requests here; the code's
 * URLs stay. It serves
 * - the recognition URL: decodes the wideband Speex of each chunk and answers in the JSON that
 *   RecognitionResult parses, describing the voiced stretches it finds in the audio so far;
 *   the chunk with a negative sequence_no gets the final result once every earlier chunk came;
 * - the semantic URL: decrypts the AES body HttpSemTransport sends and answers from its text;
 * - the licence URL: always refuses (HTTP 403).
 */
public class SpeechServerStub implements Closeable {
    private final ServerSocket server;
    private volatile int forcedStatus = 200;
    private final Map<String, Map<Integer, byte[]>> sessions = new ConcurrentHashMap<String, Map<Integer, byte[]>>();

    private SpeechServerStub() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread loop = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        final Socket socket = server.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "speech-server-stub");
        loop.setDaemon(true);
        loop.start();
    }

    /** Starts the stand-in and points the JVM's HTTP proxy settings at it. */
    public static SpeechServerStub start() throws IOException {
        SpeechServerStub stub = new SpeechServerStub();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(stub.server.getLocalPort()));
        return stub;
    }

    /** Every later request is answered with this HTTP status (200 serves normally). */
    public void answerWithStatus(int status) {
        forcedStatus = status;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int off = 0; off < body.length; ) {
                int n = in.read(body, off, body.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            String target = requestLine[1];
            int query = target.indexOf('?');
            String path = query < 0 ? target : target.substring(0, query);
            Map<String, String> params = parseParams(query < 0 ? "" : target.substring(query + 1), true);
            int status = forcedStatus;
            String reply = "";
            if (status == 200) {
                if (path.contains("asr-gateway")) {
                    reply = recognize(params, headers.get("s-cookie"), body);
                } else if (path.endsWith("/opensem")) {
                    reply = understand(body);
                } else {
                    status = path.endsWith("/authen") ? 403 : 404;
                }
            }
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + status + " X\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            os.write(out);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String recognize(Map<String, String> params, String cookie, byte[] body) throws Exception {
        Map<String, String> info = parseParams(ShadowEncryptIMEInterface.decode(cookie), false);
        Map<Integer, byte[]> chunks = sessions.computeIfAbsent(info.get("in") + "/" + info.get("st"),
                k -> new ConcurrentHashMap<Integer, byte[]>());
        int sn = Integer.parseInt(params.get("sequence_no"));
        chunks.put(Math.abs(sn), body);
        if (sn < 0) {
            // the final answer waits for every earlier chunk
            for (int i = 0; i < 500 && chunks.size() < -sn; i++) {
                Thread.sleep(10);
            }
        }
        short[] pcm = decode(chunks, Math.abs(sn));
        StringBuilder text = new StringBuilder();
        double seconds = 0;
        int count = 0;
        for (AudioMeasure.Segment segment : AudioMeasure.segments(pcm)) {
            text.append(count++ == 0 ? "" : " ").append(String.format(Locale.US, "voice[%.2fs,%dHz]",
                    segment.seconds(), segment.pitchHz));
            seconds += segment.seconds();
        }
        JSONObject root = new JSONObject();
        root.put("status", sn < 0 ? 3 : 2);
        root.put("amount", count == 0 ? 0 : 1);
        root.put("message", "");
        root.put("content", new JSONArray().put(text.toString()));
        if (sn < 0 && "1".equals(params.get("needSemanticsRes"))) {
            root.put("semantic_result", new JSONObject().put("segments", count)
                    .put("speech_seconds", Math.round(seconds * 100) / 100.0)
                    .put("awakeword", params.getOrDefault("awakeword", "")));
        }
        return root.toString();
    }

    /** Decodes the chunks 1..last that have come, in order, with one decoder. */
    private static short[] decode(Map<Integer, byte[]> chunks, int last) throws IOException {
        SpeexDecoder decoder = new SpeexDecoder();
        decoder.init(1, 16000, 1, false);
        // PreprocessTask opens the codec with multimedia quality 7
        int frameBytes = ShadowSpeexIMEInterface.encodedSize(1, 7, 16000, AudioMeasure.FRAME);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        byte[] frame = new byte[AudioMeasure.FRAME * 2];
        for (int sn = 1; sn <= last && chunks.containsKey(sn); sn++) {
            byte[] chunk = chunks.get(sn);
            for (int off = 0; off + frameBytes <= chunk.length; off += frameBytes) {
                decoder.processData(chunk, off, frameBytes);
                pcm.write(frame, 0, decoder.getProcessedData(frame, 0));
            }
        }
        byte[] bytes = pcm.toByteArray();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
        }
        return samples;
    }

    private String understand(byte[] body) throws Exception {
        String plain = EncryptUtil.decrypt(body, true);
        Map<String, String> params = parseParams(plain, false);
        String text = params.getOrDefault("text", "");
        JSONArray tokens = new JSONArray();
        for (String token : text.trim().split("[\\s\\p{Punct}]+")) {
            if (!token.isEmpty()) {
                tokens.put(token);
            }
        }
        return new JSONObject().put("status", 0).put("query", text).put("city", params.get("city"))
                .put("lastIntent", params.get("lastIntent")).put("tokens", tokens).toString();
    }

    private static Map<String, String> parseParams(String query, boolean urlEncoded) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                params.put(pair.substring(0, eq), urlEncoded ? URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
            }
        }
        return params;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }
}
