/*
 * Builds Jetty HttpClient instances and hands one shared, started client to every PiClient a
 * factory creates. PiHttpClientFactories supplies either a plain client or an HTTP/2 client, the
 * latter only when ALPN sits on the boot classpath. PiClientFactory calls its supplier once at
 * construction, sets redirects, connect timeout and User-Agent, then starts the client. The
 * request-based creators copy cookies from an incoming servlet request, optionally filtered, and
 * pass them on to create.
 */
package org.sybezo.picooc

import java.util.logging.Logger
import javax.servlet.http.{Cookie, HttpServletRequest}

import org.eclipse.jetty.client.HttpClient
import org.eclipse.jetty.http.HttpField
import org.eclipse.jetty.http2.client.HTTP2Client
import org.eclipse.jetty.http2.client.http.HttpClientTransportOverHTTP2
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.sybezo.picooc.PiClientDefaults._
import org.sybezo.picoos.HttpResourceRequest

import scala.concurrent.duration.Duration
import scala.util.Try

object PiHttpClientFactories {
  protected final val logger: Logger = Logger.getLogger(PiHttpClientFactories.getClass.getName)

  /**
   * Yields true only when the class loads and reports a null class loader; a missing class or a
   * throw both make the Try fail, giving false.
   */
  protected def checkAlpnIsAvail: Boolean = {
    val ALPN_CLASS_NAME = "org.eclipse.jetty.alpn.ALPN"
    Try {
      val alpnClass = ClassLoader.getSystemClassLoader.loadClass(ALPN_CLASS_NAME)

      // A null class loader means the bootstrap loader loaded the class.
      if(alpnClass.getClassLoader != null)
        throw new IllegalStateException(s"${ALPN_CLASS_NAME} must be on JVM boot classpath")

    }.toOption.isDefined
  }

  def createHttpClient() = {
    val sslContextFactory = new SslContextFactory()

    new HttpClient(sslContextFactory)
  }

  def createHttp2Client() = {

    if(checkAlpnIsAvail) {
      logger.info("Jetty ALPN is found in the java boot classpath. HTTP2 is enabled, yay!")
      val sslContextFactory = new SslContextFactory()

      val h2Client = new HTTP2Client()
      // Uses half the processors but at least one: 8 cores give 4 selectors, 1 core gives 0, which
      // is raised to 1.
      h2Client.setSelectors(Math.max(1, Runtime.getRuntime.availableProcessors() / 2))
      val transport = new HttpClientTransportOverHTTP2(h2Client)

      new HttpClient(transport, sslContextFactory)
    } else {
      logger.warning("Jetty ALPN isn't found in the java boot classpath. HTTP2 is disabled :(")
      // Falls back to the plain client, so this method always returns some client.
      createHttpClient()
    }
  }
}

class PiClientFactory(val userAgent:String = USER_AGENT,
                      val timeout:Duration = CON_TIMEOUT_DURATION,
                      val encoding:String = ENCODING,
                      val maxResponseSizeMb: Int = MAX_RESPONSE_SIZE_MB,
                      val httpClientFactory:() => HttpClient = PiHttpClientFactories.createHttpClient) {

  /**
   * Built and started once per factory instance, so every PiClient from this factory shares it;
   * the settings are applied before start().
   */
  protected val httpClient = {
    val c = httpClientFactory()
    c.setFollowRedirects(true)
    c.setConnectTimeout(timeout.toMillis)
    c.setUserAgentField(new HttpField("User-Agent", userAgent))
    c.start()
    c
  }

  /**
   * Each parameter defaults to the factory's own value, and no new HttpClient is created here.
   */
  def create(userAgent:String = userAgent,
             timeout:Duration = timeout,
             encoding:String = encoding,
             maxResponseSizeMb: Int = maxResponseSizeMb,
             httpHeaders:Map[String,String] = Map(),
             cookies:Seq[Cookie] = Seq()) = {
    new PiClient(httpClient, userAgent, timeout, encoding, httpHeaders, cookies, maxResponseSizeMb = maxResponseSizeMb)
  }

  def createBasedOnHttpRequest(req:HttpServletRequest,
                    timeout:Duration = timeout,
                    encoding:String = encoding,
                    maxResponseSizeMb: Int = maxResponseSizeMb,
                    httpHeaders:Map[String,String] = Map(),
                    cookiesFilter: Cookie => Boolean = null) = {
    // The servlet API returns null when the request has no cookies
    val requestCookies: Array[Cookie] = Option(req.getCookies).getOrElse(Array.empty[Cookie])
    // A null filter keeps every cookie.
    val cookies = Option(cookiesFilter) match {
      case Some(filter) => requestCookies.toSeq.filter(filter)
      case _ => requestCookies.toSeq
    }

    create(userAgent, timeout, encoding, maxResponseSizeMb, httpHeaders, cookies)
  }

  def createBasedOn(req:HttpResourceRequest,
                    timeout:Duration = timeout,
                    encoding:String = encoding,
                    maxResponseSizeMb: Int = maxResponseSizeMb,
                    httpHeaders:Map[String,String] = Map(),
                    cookiesFilter: Cookie => Boolean = null) = {

    // Delegates with the servlet request held in req.http.
    createBasedOnHttpRequest(req.http, timeout, encoding, maxResponseSizeMb, httpHeaders, cookiesFilter)
  }

}

/**
 * These two singletons differ only in their client supplier; each builds and starts its own client
 * on first access.
 */
object DefaultPiClientFactory extends PiClientFactory(userAgent = USER_AGENT, timeout = CON_TIMEOUT_DURATION, httpClientFactory = PiHttpClientFactories.createHttpClient)
object DefaultPiH2ClientFactory extends PiClientFactory(userAgent = USER_AGENT, timeout = CON_TIMEOUT_DURATION, httpClientFactory = PiHttpClientFactories.createHttp2Client)
