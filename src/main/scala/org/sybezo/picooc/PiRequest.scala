package org.sybezo.picooc

import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.client.util.FutureResponseListener

/**
 * A request built by PiClient. The Jetty request stays reachable, e.g. to put a body on it.
 */
class PiRequest(val request: Request, val maxResponseSizeMb: Int) {

  /**
   * Sends the request and waits for the response, buffering at most maxResponseSizeMb megabytes of
   * body: a larger body, or the request's timeout, fails the send with an exception.
   */
  def send(): PiResponse[String] = {
    val listener = new FutureResponseListener(request, maxResponseSizeMb * 1024 * 1024)
    request.send(listener)
    PiResponse.createBasicResponse(listener.get())
  }
}
