/*
 * Part of the backend stand-in (see BackendStub): the routes of the hospitality home (issue 9): podcasts.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

final class HospitalityRoutes implements BackendStub.Routes {

    @Override
    public boolean handle(BackendStub stub, HttpExchange ex, String method, String path) throws IOException {
        return false;
    }
}
