// Stand-in for the app's backend (its real server can't be had), written from the app's calls;
// not the server's own source.
package backend;

/**
 * One API call, registered under "group/name" for /api/group/name/ (Backend.on). Returns the
 * "data" of the answer (Gson-serialized; null for none) with result 0, or throws ApiError.
 */
@FunctionalInterface
public interface Endpoint {
    Object handle(Request req) throws ApiError;
}
