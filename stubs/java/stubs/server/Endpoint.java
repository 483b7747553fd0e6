package stubs.server;

/**
 * Stands in for the app's HTTP server: one endpoint. It returns the payload that goes into
 * "data" of the envelope (null, a String, a number, a JSON object or array), or throws
 * ApiException for an envelope with another code.
 */
public interface Endpoint {

    Object handle(Request request) throws ApiException;
}
