// Stand-in for the LibreTranslate, Ollama and Google Translate servers, which can't be had here.
// It translates word by word with a small glossary (English, Spanish, French, German; unknown words
// stay as they are) and answers, on 127.0.0.1:
//   LibreTranslate  POST /translate {q, target}            -> {"translatedText"}; 400 for an unknown target
//   Ollama          GET /api/tags, POST /api/show {name}   -> 404 for a model other than llama3
//                   POST /api/generate {model, prompt}     -> {"response"}, from "...into LANGUAGE...\n\nTEXT"
//   Google          GET /language/translate/v2?key&q&target -> {"data":{"translations":[{"translatedText"}]}},
//                   HTML-escaped; over HTTPS on port 443 with a self-signed certificate for
//                   translation.googleapis.com, made with the JDK's keytool.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Builds a dictionary that maps every word of a glossary row to that row's word in each language.
 * One handler then answers all three APIs, on a loopback HttpServer and, after serveGoogle, on an
 * HttpsServer as well.
 */
public class TranslationStandIn {
    private static final List<String> LANGUAGES = List.of("en", "es", "fr", "de");
    private static final Map<String, String> LANGUAGE_NAMES = Map.of("English", "en", "Spanish", "es", "French", "fr", "German", "de");
    /** Each row is one word in the order of LANGUAGES. */
    private static final String[] GLOSSARY = {
        "hello hola bonjour hallo", "world mundo monde welt", "good buenos bon gut", "morning días matin morgen",
        "friend amigo ami freund", "how cómo comment wie", "are estás vas geht", "you tú tu du",
        "thanks gracias merci danke", "yes sí oui ja", "the el le der", "cat gato chat katze",
        "is es est ist", "and y et und", "my mi mon mein", "house casa maison haus",
    };
    private static final Pattern WORD = Pattern.compile("\\p{L}+");
    private static final Pattern PROMPT = Pattern.compile("into (\\w+)\\..*?\\n\\n(.*)", Pattern.DOTALL);
    private static final String PASSWORD = "changeit";

    /** How many translations were asked for, over all three APIs. */
    public final AtomicInteger requests = new AtomicInteger();
    private final Map<String, Map<String, String>> dictionary = new HashMap<>();
    private final HttpServer http;

    /** Serves LibreTranslate and Ollama on this port of 127.0.0.1 (0 picks a free one). */
    public TranslationStandIn(int port) throws IOException {
        for (String row : GLOSSARY) {
            String[] words = row.split(" ");
            for (String from : words) {
                for (int i = 0; i < words.length; i++) {
                    dictionary.computeIfAbsent(LANGUAGES.get(i), k -> new HashMap<>()).put(from, words[i]);
                }
            }
        }
        http = serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    private <T extends HttpServer> T serve(T server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public int getPort() { return http.getAddress().getPort(); }

    /** Also serves Google's API over HTTPS on port 443, making the keystore first when it is missing. */
    public void serveGoogle(File keystore) throws Exception {
        if (!keystore.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
                "-storepass", PASSWORD, "-alias", "google", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=translation.googleapis.com", "-ext", "SAN=dns:translation.googleapis.com")
                .inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https);
    }

    /** Word by word, keeping a capital first letter; null for a language it does not know. */
    String translate(String text, String target) {
        Map<String, String> words = dictionary.get(target);
        if (words == null) return null;
        requests.incrementAndGet();
        Matcher matcher = WORD.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String word = matcher.group();
            String translated = words.getOrDefault(word.toLowerCase(), word);
            if (Character.isUpperCase(word.charAt(0))) translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
            matcher.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        return matcher.appendTail(out).toString();
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer = new JSONObject();
        int status = 200;
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject body = exchange.getRequestMethod().equals("POST")
                ? (JSONObject) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                : new JSONObject();
            if (path.equals("/translate")) {
                // Only q and target are read. The source language and API key that LibreTranslate
                // takes are ignored, so a request without them still succeeds.
                String translated = translate((String) body.get("q"), (String) body.get("target"));
                if (translated == null) {
                    status = 400;
                    answer.put("error", body.get("target") + " is not supported");
                } else {
                    answer.put("translatedText", translated);
                }
            } else if (path.equals("/api/tags")) {
                answer.put("models", List.of(Map.of("name", "llama3:latest")));
            } else if ((path.equals("/api/show") || path.equals("/api/generate"))
                    && !List.of("llama3", "llama3:latest").contains(body.getOrDefault("name", body.get("model")))) {
                status = 404;
                answer.put("error", "model '" + body.getOrDefault("name", body.get("model")) + "' not found");
            } else if (path.equals("/api/show")) {
                answer.put("modelfile", "FROM llama3");
            } else if (path.equals("/api/generate")) {
                Matcher prompt = PROMPT.matcher((String) body.get("prompt"));
                String translated = prompt.find() ? translate(prompt.group(2), LANGUAGE_NAMES.get(prompt.group(1))) : null;
                if (translated == null) {
                    status = 400;
                    answer.put("error", "the stand-in translates only into " + LANGUAGE_NAMES.keySet());
                } else {
                    // One JSON object answers whatever the request's stream flag says, while
                    // Ollama streams a generate reply by default.
                    answer.put("response", translated);
                    answer.put("done", true);
                }
            } else if (path.equals("/language/translate/v2")) {
                Map<String, String> query = new HashMap<>();
                // Only the last q value is kept, so a request with several q values gets one
                // translation, where Google gives one per q.
                for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
                // The key is only checked for presence and never validated, and the source
                // language is always reported as en instead of being detected.
                String translated = query.containsKey("key") ? translate(query.get("q"), query.get("target")) : null;
                if (translated == null) {
                    status = 400;
                    answer.put("error", Map.of("code", 400, "message", "Invalid Value"));
                } else {
                    String escaped = translated.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&#39;");
                    answer.put("data", Map.of("translations", List.of(Map.of("translatedText", escaped, "detectedSourceLanguage", "en"))));
                }
            } else {
                status = 404;
                answer.put("error", "Not found");
            }
        } catch (Exception e) {
            status = 400;
            answer.put("error", String.valueOf(e));
        }
        byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Arguments: PORT [KEYSTORE]: with a keystore, Google's API is served on port 443 too. */
    public static void main(String[] args) throws Exception {
        TranslationStandIn server = new TranslationStandIn(Integer.parseInt(args[0]));
        System.out.println("[Translation stand-in] LibreTranslate and Ollama on http://127.0.0.1:" + server.getPort());
        if (args.length > 1) {
            try {
                server.serveGoogle(new File(args[1]));
                System.out.println("[Translation stand-in] Google Translate on https://translation.googleapis.com (127.0.0.1:443)");
            } catch (Exception e) {
                System.out.println("[Translation stand-in] Google endpoint not started: " + e);
            }
        }
    }
}
