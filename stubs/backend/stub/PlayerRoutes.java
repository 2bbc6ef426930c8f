/*
 * Part of the backend stand-in (see BackendStub): the routes of the players (issue 6): catch-up streams and events.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class PlayerRoutes implements BackendStub.Routes {

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        return false;
    }
}
