/*
 * Part of the backend stand-in (see BackendStub): the routes of the home screens (issue 8): subscription TV landing, postEPGSelected, Live TV landing.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class HomeRoutes implements BackendStub.Routes {

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        return false;
    }
}
