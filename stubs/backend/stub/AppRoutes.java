/*
 * Part of the backend stand-in (see BackendStub): the routes of apps, marketplace, on-demand rows, details, cast, genres, tutorials, search (issue 7).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class AppRoutes implements BackendStub.Routes {

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        return false;
    }
}
