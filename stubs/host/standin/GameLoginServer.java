// Stand-in for the game's login server (a game's server, not rebuilt): it answers the client's
// second login (clientid, userid, token, platform) with resultCode 200 only when the SDK's API
// server issued that token to that user.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GameLoginServer {
    private final HttpServer server;

    private GameLoginServer(final SdkApiServer api) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(SdkApiServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            boolean valid = api.isValidToken(form.get("userid"), form.get("token"));
            System.out.println("[game-login] userid=" + form.get("userid") + " platform=" + form.get("platform") + " -> " + (valid ? 200 : 40002));
            SdkApiServer.send(exchange, 200, valid ? "{\"resultCode\":200}"
                    : "{\"resultCode\":40002,\"message\":\"The token is not valid for this user\"}");
        });
        server.start();
    }

    public static GameLoginServer start(SdkApiServer api) throws IOException {
        return new GameLoginServer(api);
    }

    /** The address that the game passes to the client's login as loginUrl. */
    public String loginUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/login";
    }

    public void stop() {
        server.stop(0);
    }
}
