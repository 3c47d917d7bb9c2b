package com.selnovik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule public Live live = new Live();

    Api api() { return new Api(new Vault(RuntimeEnvironment.getApplication())); }

    @Test public void fallsBackToDirectTlsAndLeavesItAfterADirectConnectFailure() throws Exception {
        live.pair();
        live.server.stop("127.0.0.1");
        Api api = api();
        assertEquals("Pomiar 10:00", api.request("/v1/state", null).getString("observed_label"));
        assertTrue(api.fallbackUsed);
        assertTrue(live.server.requests.get(live.server.requests.size() - 1).startsWith("GET /v1/state"));
        live.server.stop("127.0.0.2");
        try { api.request("/v1/state", null); fail(); } catch (ConnectException expected) {}
        assertFalse(api.fallbackUsed);
    }

    @Test public void aPostWhoseReplyTimesOutIsNotSentAgainDirectly() throws Exception {
        live.pair();
        live.server.stop("127.0.0.1");
        com.sun.net.httpserver.HttpsServer silent = com.sun.net.httpserver.HttpsServer.create(new java.net.InetSocketAddress("127.0.0.1", 443), 0);
        silent.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(live.server.tls));
        silent.createContext("/", exchange -> exchange.getRequestBody().readAllBytes());
        silent.start();
        int sent = live.server.requests.size();
        try { api().request("/v1/action/prepare", new JSONObject().put("kind", "updates")); fail(); }
        catch (java.io.IOException expected) { assertEquals("Read timed out", expected.getMessage()); }
        finally { silent.stop(0); }
        // The POST must fail with a read timeout and the real server must record nothing, so the
        // POST is not resent over the second path.
        assertEquals(sent, live.server.requests.size());
    }

    @Test public void unapprovedPhoneAndOversizedRepliesFailOnBothPaths() throws Exception {
        Api api = api();
        // Before pairing, the request is refused with the approval message.
        try { api.request("/v1/state", null); fail(); } catch (Exception e) { assertEquals("Telefon wymaga zatwierdzenia w Profilu.", e.getMessage()); }
        live.pair();
        // new char[LIMIT] holds only '\0' characters; replacing them with 'x' gives LIMIT
        // characters, and the JSON wrapper pushes the body past the limit.
        live.write("state.json", new JSONObject().put("pad", new String(new char[DirectTls.LIMIT]).replace('\0', 'x')));
        try { api.request("/v1/state", null); fail(); } catch (Exception e) { assertEquals("Odpowiedź jest za duża.", e.getMessage()); }
        live.server.stop("127.0.0.1");
        // The second path reports the oversized reply with its own IOException text rather than
        // the translated message.
        try { api.request("/v1/state", null); fail(); } catch (java.io.IOException e) { assertEquals("Response too large", e.getMessage()); }
    }

    /**
     * Status 200 parses the body. A non-JSON body gives the invalid-reply text, and 401 gives the
     * scan-expired text only for INVENTORY_EXPIRED, otherwise the approval text.
     * MANAGER_UNAVAILABLE with blank details falls back to a fixed text, and ACTION_FAILED shows
     * its summary. 403 without a known code is a refusal, and an unmapped status such as 418 is
     * embedded in a generic retry message.
     */
    @Test public void decodeTurnsErrorCodesIntoMessages() throws Exception {
        Api api = api();
        assertEquals(1, api.decode(200, "{\"x\":1}").getInt("x"));
        String[][] cases = {
            {"500", "<html>", "Serwer zwrócił nieprawidłową odpowiedź."},
            {"401", "{\"error\":\"INVENTORY_EXPIRED\"}", "Ten skan wygasł. Wróć do zakładki Agenci i otwórz aktualny wynik."},
            {"401", "{}", "Telefon wymaga zatwierdzenia w Profilu."},
            {"404", "{\"error\":\"ENOENT\"}", "Plik lub folder już nie istnieje. Odśwież katalog."},
            {"409", "{\"error\":\"ACTION_ALREADY_USED\"}", "Ta operacja została już rozpatrzona."},
            {"404", "{\"error\":\"ACTION_EXPIRED_OR_NOT_FOUND\"}", "Potwierdzenie wygasło. Otwórz alert i przygotuj działanie ponownie."},
            {"503", "{\"error\":\"MANAGER_UNAVAILABLE\",\"details\":\"  \"}", "Wykonawca zarządzania SELNOVIK jest chwilowo niedostępny."},
            {"500", "{\"error\":\"ACTION_FAILED\",\"summary\":\"apt przerwany\"}", "apt przerwany"},
            {"403", "{\"error\":\"PROTECTED_FILE_PATH\"}", "Ta ścieżka jest chroniona przez SELNOVIK i nie może być zmieniana z aplikacji."},
            {"403", "{}", "Serwer odmówił odczytu tego elementu."},
            {"418", "{}", "Nie udało się odczytać danych (418). Spróbuj ponownie."},
        };
        for (String[] c : cases) {
            try { api.decode(Integer.parseInt(c[0]), c[1]); fail(c[1]); } catch (Exception e) { assertEquals(c[1], c[2], e.getMessage()); }
        }
    }
}
