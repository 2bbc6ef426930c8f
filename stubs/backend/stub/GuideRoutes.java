/*
 * Part of the backend stand-in (see BackendStub): the routes of the programme guide (issue 5): postSubscriptionChannel, the guide log.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class GuideRoutes implements BackendStub.Routes {

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        return false;
    }
}
