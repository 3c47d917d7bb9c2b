/*
 * Sends authenticated JSON requests to the service and turns each reply into a JSONObject or an
 * exception carrying a user-facing message. request picks a read timeout from the path and first
 * tries normal, a standard HttpsURLConnection to ORIGIN. On a connection-level failure it retries
 * through DirectTls against the fixed ADDRESS while still presenting and verifying HOST. The
 * shared fallbackUsed flag then sends later calls straight to direct until direct itself cannot
 * connect. Both paths hand the status code and body text to decode.
 */
package com.selnovik.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class Api {
    static final String HOST = "selnovik.example";
    /**
     * Read once at class load from the selnovik.address system property, with the literal as the
     * default when the property is unset.
     */
    static final String ADDRESS = System.getProperty("selnovik.address", "203.0.113.10");
    static final String ORIGIN = "https://" + HOST;
    /**
     * Volatile because concurrent request calls read and write it; direct sets it after any
     * complete reply and clears it when the fixed address cannot be reached either.
     */
    volatile boolean fallbackUsed = false;
    private final Vault vault;
    Api(Vault v) { vault = v; }
    /**
     * UTF-8 support is required of every Java runtime, so the catch only converts the checked
     * exception into an unchecked one.
     */
    static String q(String value) {
        try { return URLEncoder.encode(value, "UTF-8"); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }
    JSONObject request(String path, JSONObject body) throws Exception {
        // Exact matches are tested before prefix matches, so "/v1/agent-map/x" gets 60000 ms while
        // "/v1/agent/x" falls through to 15000 ms.
        int timeout = path.equals("/v1/agent") ? 180000
            : path.equals("/v1/action/execute") ? 900000
            : path.equals("/v1/guardians/run") ? 90000
            : path.startsWith("/v1/agent-map") || path.startsWith("/v1/inventory") ? 60000 : 15000;
        // Once the fallback has worked, the normal path is not tried again until direct clears the
        // flag.
        if (fallbackUsed) return direct(path, body, timeout);
        // Only these three exception types trigger the retry; HTTP errors thrown by decode and
        // other I/O errors propagate unchanged.
        try { return normal(path, body, timeout); }
        catch (java.net.UnknownHostException | java.net.ConnectException | java.net.SocketTimeoutException ignored) {
            // Connection-level failures retry against the fixed address, still verifying the host name.
            return direct(path, body, timeout);
        }
    }
    /**
     * A null body becomes a GET; every timeout chosen in request lies inside the 1000 to 900000 ms
     * range that DirectTls accepts.
     */
    JSONObject direct(String path, JSONObject body, int timeout) throws Exception {
        try {
            DirectTls.Response r = DirectTls.request(HOST, ADDRESS, path, vault.token(), body == null ? null : body.toString().getBytes("UTF-8"), timeout);
            // Set even for 4xx or 5xx replies, because reaching the fixed address is what counts
            // here.
            fallbackUsed = true;
            return decode(r.code, r.body);
        } catch (java.net.ConnectException | java.net.SocketTimeoutException connectFailure) {
            // The fixed address is unreachable too, so go back to the normal path next time.
            fallbackUsed = false;
            throw connectFailure;
        }
    }
    /**
     * Parsing comes first, so a 2xx reply whose body is not JSON still throws.
     */
    JSONObject decode(int code, String text) throws Exception {
        JSONObject j;
        try { j = new JSONObject(text); }
        catch (Exception syntax) { throw new Exception("Serwer zwr\u00f3ci\u0142 nieprawid\u0142ow\u0105 odpowied\u017a."); }
        if (code >= 200 && code < 300) return j;
        // optString yields "" for a missing field, so the comparisons below never see null.
        String error = j.optString("error");
        // Checked before the 401 test, so an expired scan wins even on a 401; any other error code
        // on a 401 gets the approval message instead.
        if (error.equals("INVENTORY_EXPIRED"))
            throw new Exception("Ten skan wygas\u0142. Wr\u00f3\u0107 do zak\u0142adki Agenci i otw\u00f3rz aktualny wynik.");
        if (code == 401) throw new Exception("Telefon wymaga zatwierdzenia w Profilu.");
        if (error.equals("VIRTUAL_FILE") || error.equals("NOT_A_REGULAR_FILE"))
            throw new Exception("To plik urz\u0105dzenia lub interfejs j\u0105dra. Nie ma zwyk\u0142ej tre\u015bci tekstowej do odczytu.");
        if (error.equals("FILE_CHANGED")) throw new Exception("Plik zmieni\u0142 si\u0119 podczas odczytu. Otw\u00f3rz go ponownie.");
        if (error.equals("DIRECTORY_CHANGED")) throw new Exception("Lista katalogu wygas\u0142a. Wybierz Od\u015bwie\u017c.");
        if (error.equals("SELNOVIK_CREDENTIAL")) throw new Exception("Ten plik zawiera klucz dost\u0119pu lub podpisu SELNOVIK i jest chroniony przed wy\u015bwietleniem.");
        if (error.equals("ENOENT")) throw new Exception("Plik lub folder ju\u017c nie istnieje. Od\u015bwie\u017c katalog.");
        if (error.equals("ACTION_EXPIRED_OR_NOT_FOUND")) throw new Exception("Potwierdzenie wygas\u0142o. Otw\u00f3rz alert i przygotuj dzia\u0142anie ponownie.");
        if (error.equals("ACTION_ALREADY_USED")) throw new Exception("Ta operacja zosta\u0142a ju\u017c rozpatrzona.");
        if (error.equals("ACTION_NOT_ALLOWED")
            || error.equals("CONFIRMATION_REQUIRED"))
            throw new Exception("Operacja nie spe\u0142nia zasad potwierdzenia SELNOVIK.");
        if (error.equals("PROTECTED_FILE_PATH"))
            throw new Exception("Ta \u015bcie\u017cka jest chroniona przez SELNOVIK i nie mo\u017ce by\u0107 zmieniana z aplikacji.");
        if (error.equals("SYMLINK_NOT_ALLOWED") || error.equals("SYMLINK_PARENT_NOT_ALLOWED"))
            throw new Exception("Operacje na dowi\u0105zaniach lub przez dowi\u0105zanie s\u0105 zablokowane dla bezpiecze\u0144stwa.");
        if (error.equals("SPECIAL_FILE_NOT_ALLOWED"))
            throw new Exception("To nie jest zwyk\u0142y plik ani folder.");
        if (error.equals("DESTINATION_EXISTS"))
            throw new Exception("Element o tej nazwie ju\u017c istnieje. SELNOVIK niczego nie nadpisa\u0142.");
        if (error.equals("DESTINATION_NOT_DIRECTORY"))
            throw new Exception("Wybrana lokalizacja docelowa nie jest folderem.");
        if (error.equals("INVALID_FILE_PATH") || error.equals("INVALID_FILE_NAME"))
            throw new Exception("Nieprawid\u0142owa \u015bcie\u017cka lub nazwa elementu.");
        if (error.equals("FILE_SCOPE_TOO_LARGE"))
            throw new Exception("Zakres folderu jest zbyt du\u017cy dla bezpiecznej operacji. Wybierz mniejszy folder.");
        if (error.equals("MANAGER_UNAVAILABLE")) {
            // Prefers summary, then details, then the fixed text; the value is trimmed, so
            // whitespace alone counts as empty.
            String summary = j.optString("summary", j.optString("details", "")).trim();
            if (!summary.isEmpty()) throw new Exception(summary);
            throw new Exception("Wykonawca zarz\u0105dzania SELNOVIK jest chwilowo niedost\u0119pny.");
        }
        if (error.equals("ACTION_FAILED") || error.equals("MANAGER_BUSY") || error.equals("ACTION_NOT_AVAILABLE")) {
            String summary = j.optString("summary", j.optString("details", "")).trim();
            if (!summary.isEmpty()) throw new Exception(summary);
            throw new Exception("Operacja nie zosta\u0142a wykonana. Sprawd\u017a aktualny stan serwera.");
        }
        // Reached only after every named error code has been checked, so a 403 with a known code
        // gets that code's message.
        if (code == 403) throw new Exception("Serwer odm\u00f3wi\u0142 odczytu tego elementu.");
        // Also covers 3xx replies, which arrive here because normal does not follow redirects; a
        // 302 gives a message ending in "(302)".
        throw new Exception("Nie uda\u0142o si\u0119 odczyta\u0107 danych (" + code + "). Spr\u00f3buj ponownie.");
    }
    JSONObject normal(String path, JSONObject body, int timeout) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
        // A redirect reply is handed to decode as an error rather than followed.
        c.setInstanceFollowRedirects(false);
        // Connect time is fixed at 5 s; only the read timeout depends on the path.
        c.setConnectTimeout(5000); c.setReadTimeout(timeout);
        c.setRequestProperty("Authorization", "Bearer " + vault.token());
        c.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                // Without a body the connection keeps its default GET method.
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes("UTF-8")); }
            }
            int code;
            // The body is already sent, so the server may have acted on it: a POST whose reply times
            // out is not a connection-level failure and is not sent again over DirectTls.
            try { code = c.getResponseCode(); }
            catch (java.net.SocketTimeoutException late) { if (body == null) throw late; throw new java.io.IOException(late.getMessage(), late); }
            // getErrorStream can return null, which the next line reports together with the status
            // code.
            try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
                 ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                if (in == null) throw new Exception("Brak odpowiedzi serwera (" + code + ").");
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1;) {
                    // Checked before writing, so a reply one byte over the 512 KiB cap fails
                    // instead of being truncated.
                    if (bytes.size() + n > DirectTls.LIMIT)
                        throw new Exception("Odpowied\u017a jest za du\u017ca.");
                    bytes.write(buffer, 0, n);
                }
                return decode(code, new String(bytes.toByteArray(), "UTF-8"));
            }
        } finally { c.disconnect(); }
    }
}
