package org.sybezo.picooc

import org.eclipse.jetty.client.api.ContentResponse

/**
 * Picooc response data holder
 *
 * @param body Response body
 * @param code HTTP status code
 * @param message HTTP status message (if available)
 * @param httpResponse Raw jetty response object
 * @tparam T Response payload type
 */
case class PiResponse[T](
    body: T,
    code: Int,
    message: String,
    httpResponse: ContentResponse
                        ) {

  /**
   * Returns HTTP status and message as Either Left if HTTP status is 400 or above,
   * otherwise the body as Either Right.
   */
  def toEither: Either[(Int, String), T] = code >= 400 match {
    // Only 400 and above become Left, so 3xx redirects still count as success.
    case true => Left((code, message))
    // The body is not null-checked, so Right may hold null; toOption gives None instead.
    case false => Right(body)
  }

  /**
   * Returns the body as an Option, None if the body is null.
   */
  def toOption: Option[T] = Option(body)

}

object PiResponse {

  /**
   * Creates a response with the body as a string from a Jetty response
   *
   * @param response Jetty HTTP response object
   */
  def createBasicResponse(response: ContentResponse) = {
    // The body is read as a string for every status, including errors.
    new PiResponse(
      body = response.getContentAsString,
      code = response.getStatus,
      message = response.getReason,
      httpResponse = response
    )
  }

}
