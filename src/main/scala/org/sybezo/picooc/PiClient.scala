/*
 * Builds Jetty requests preset with one client's user agent, timeout, extra headers and cookies,
 * and hands each to a PiRequest along with a response size limit in megabytes. The four verb
 * helpers all call newRequest. newRequest creates the Jetty request, sets its method, timeout and
 * agent, then applies setupHeaders and setupCookies. Servlet cookies are copied field by field
 * into java.net.HttpCookie objects each time a request is built.
 */
package org.sybezo.picooc

import java.net.HttpCookie

import javax.servlet.http.{Cookie => ServletCookie}
import java.util.concurrent.TimeUnit
import java.util.logging.Logger
import org.eclipse.jetty.client.HttpClient

import org.eclipse.jetty.client.api.Request
import org.eclipse.jetty.http.HttpMethod
import org.sybezo.picooc.PiClientDefaults._

import scala.concurrent.duration._

/**
 * Constructor defaults for PiClient; the 30-second timeout becomes 30000 milliseconds on each
 * request.
 */
object PiClientDefaults {
  val USER_AGENT = "PicoocClient"
  val ENCODING = "UTF-8"
  val CON_TIMEOUT_DURATION = 30.seconds
  val MAX_RESPONSE_SIZE_MB = 6
}

/**
 * Jetty HttpClient wrapper.
 */
class PiClient(
                  val httpClient: HttpClient,
                  val userAgent: String = USER_AGENT,
                  val timeout: Duration = CON_TIMEOUT_DURATION,
                  val encoding: String = ENCODING,
                  val httpHeaders: Map[String, String] = Map(),
                  val cookies: Seq[ServletCookie] = Seq(),
                  val maxResponseSizeMb: Int = MAX_RESPONSE_SIZE_MB
                  ) {

  /**
   * Named after the runtime class, so a subclass logs under its own name.
   */
  final protected val log : Logger = Logger.getLogger(getClass.getName)

  final protected val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded"
  final protected val JSON_CONTENT_TYPE = "application/json"

  /**
   * Passes the client's own limit explicitly, which is the same value newRequest would default to.
   */
  def httpGet(url: String) = newRequest(HttpMethod.GET, url, maxResponseSizeMb)

  def httpPost(url: String) = newRequest(HttpMethod.POST, url, maxResponseSizeMb)

  def httpPut(url: String) = newRequest(HttpMethod.PUT, url, maxResponseSizeMb)

  def httpDelete(url: String) = newRequest(HttpMethod.DELETE, url, maxResponseSizeMb)

  /**
   * This parameter shadows the constructor's maxResponseSizeMb; its default is the client's own value.
   */
  def newRequest(httpMethod: HttpMethod, url: String, maxResponseSizeMb : Int = this.maxResponseSizeMb) : PiRequest  = {
    // timeout must be finite, because toMillis throws IllegalArgumentException on an infinite
    // Duration.
    val request = httpClient
      .newRequest(url)
      .method(httpMethod)
      .timeout(timeout.toMillis, TimeUnit.MILLISECONDS)
      .agent(userAgent)

    // Every new request gets the configured headers and cookies again.
    setupHeaders(request, httpHeaders)
    setupCookies(request)

    new PiRequest(request, maxResponseSizeMb)
  }

  protected def setupHeaders( request:Request, headers: Map[String, String] ) = {
    // Map keys are unique, so each header name is applied once from this map.
    headers.foreach( elem => request.header(elem._1, elem._2) )
  }

  /**
   * java.net.HttpCookie's constructor throws IllegalArgumentException for an invalid or reserved
   * cookie name, so one bad cookie makes every request fail.
   */
  def cookieToHttpCookie( cookie:ServletCookie ) : HttpCookie = {
    // Name and value go to the constructor; every other attribute is copied by setter, so a
    // servlet cookie without a comment, domain or path passes null for them.
    val result = new HttpCookie(cookie.getName, cookie.getValue)
    result.setComment( cookie.getComment )
    result.setDomain( cookie.getDomain )
    result.setHttpOnly( cookie.isHttpOnly )
    result.setMaxAge( cookie.getMaxAge )
    result.setPath( cookie.getPath )
    result.setSecure( cookie.getSecure )
    result.setVersion( cookie.getVersion )

    result
  }

  /**
   * HttpCookie.toString depends on the copied version: version 0 gives name=value, while a higher
   * version gives a quoted value followed by its attributes.
   */
  def cookieToString( cookie:ServletCookie) : String = cookieToHttpCookie(cookie).toString

  protected def setupCookies( request:Request ) = {
    if ( !cookies.isEmpty ) {
      // Conversion runs here, when each request is built, not when the client is constructed.
      cookies.foreach( elem => request.cookie( cookieToHttpCookie(elem) ) )
    }
  }
}
