/*
 * The single callback through which a finished HttpRequest hands its result back to its caller.
 */
package com.dralario.http;

/**
 * Told of every finished HttpRequest, on the thread that ran it. getResult holds the body, or text
 * starting with "error" when the request failed.
 */
public interface HttpListener {
	void notifyResponse(HttpRequest req);
}
