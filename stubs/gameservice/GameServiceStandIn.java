// Plain stand-in for the game's identity and placements service, a small HTTP server on 127.0.0.1
// (port chosen when it starts):
//   POST /identity/gameTokens: for a JSON body with gameExternalId, issues a new token and answers
//     {"token": "<token>"}; 400 without it.
//   GET /scenario/v1/scenario/gametoken/{token}/placements: for a token it issued, the JSON list of
//     the placements it was started with; 404 for any other token.
// Point the settings bfg_game_token_service at baseUrl() and bfg_active_placements_service_url at
// placementsUrlTemplate().
package gameservice;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServiceStandIn {
    private static final String TAG = "GameServiceStandIn";
    private static final Pattern PLACEMENTS_PATH = Pattern.compile("/scenario/v1/scenario/gametoken/([^/]+)/placements");

    private final HttpServer mServer;
    private final List<String> mPlacements;
    private final Set<String> mIssuedTokens = ConcurrentHashMap.newKeySet();

    public GameServiceStandIn(List<String> placements) throws IOException {
        mPlacements = placements;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/identity/gameTokens", this::issueToken);
        mServer.createContext("/scenario/", this::servePlacements);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public String placementsUrlTemplate() {
        return baseUrl() + "/scenario/v1/scenario/gametoken/{GAME_TOKEN}/placements";
    }

    public Set<String> issuedTokens() {
        return mIssuedTokens;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String gameExternalId = null;
        try {
            gameExternalId = new JSONObject(body).optString("gameExternalId", null);
        } catch (org.json.JSONException e) {
            // answered 400 below
        }
        if (!"POST".equals(exchange.getRequestMethod()) || gameExternalId == null) {
            answer(exchange, 400, "{\"error\":\"gameExternalId required\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        mIssuedTokens.add(token);
        Log.i(TAG, "Issued game token " + token + " for game " + gameExternalId);
        answer(exchange, 200, "{\"token\":" + JSONObject.quote(token) + "}");
    }

    private void servePlacements(HttpExchange exchange) throws IOException {
        Matcher matcher = PLACEMENTS_PATH.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches() || !mIssuedTokens.contains(matcher.group(1))) {
            answer(exchange, 404, "{\"error\":\"unknown game token\"}");
            return;
        }
        Log.i(TAG, "Serving placements " + mPlacements + " for token " + matcher.group(1));
        answer(exchange, 200, new JSONArray(mPlacements).toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
