/*
 * Tests the client against an embedded Jetty server that this class sets up itself. The
 * constructor registers the servlets and starts the server, and each test builds clients from the
 * factory and checks what the servlets send back. The /front servlet calls /back with a client
 * made by the frontClient function, which a test assigns first, so forwarded cookies travel two
 * hops. JUnit makes a new instance for each test, so each test gets its own server and port.
 */
package org.sybezo.picooc

import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import javax.servlet.http.{Cookie, HttpServlet, HttpServletRequest, HttpServletResponse}

import org.eclipse.jetty.client.util.StringContentProvider
import org.eclipse.jetty.http.{HttpMethod, HttpVersion}
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.servlet.{ServletContextHandler, ServletHolder}
import org.junit.Assert._
import org.junit.{After, Test}
import org.sybezo.picoos.HttpResourceRequest

import scala.concurrent.duration._
import scala.io.Source

class PiClientTest {
  private val factory = new PiClientFactory(userAgent = "TestAgent")
  // How the front servlet makes the client that it calls the back servlet with.
  private var frontClient: HttpServletRequest => PiClient = _

  // An embedded Jetty on a free loopback port.
  private val server = new Server(new InetSocketAddress("127.0.0.1", 0))
  private val context = new ServletContextHandler()
  /**
   * The servlet overrides service(), so one handler answers every HTTP method; that is how /echo
   * reports GET, POST, PUT and DELETE alike.
   */
  private def serve(path: String)(handle: (HttpServletRequest, HttpServletResponse) => Unit): Unit =
    context.addServlet(new ServletHolder(new HttpServlet {
      override def service(req: HttpServletRequest, resp: HttpServletResponse): Unit = handle(req, resp)
    }), path)
  serve("/echo") { (req, resp) =>
    // Echoes the method and three headers, one per line, with absent headers printed as "null",
    // then the body: a bare GET gives "GET\nTestAgent\nnull\nnull\n".
    val got = Seq(req.getMethod, req.getHeader("User-Agent"), req.getHeader("X-Test"), req.getHeader("Cookie"))
    resp.getWriter.print((got :+ Source.fromInputStream(req.getInputStream).mkString).mkString("\n"))
  }
  serve("/redirect")((_, resp) => resp.sendRedirect("/echo"))
  serve("/missing")((_, resp) => resp.sendError(404))
  // Writes kb times 1024 zero bytes, so kb=512 is 524288 bytes, half of the 1 MB cap used in the
  // size test.
  serve("/bytes")((req, resp) => resp.getOutputStream.write(new Array[Byte](req.getParameter("kb").toInt * 1024)))
  // Sleeps 2000 ms, longer than the 500 ms timeout in the size test.
  serve("/slow")((_, _) => Thread.sleep(2000))
  serve("/back")((req, resp) => resp.getWriter.print(req.getHeader("Cookie")))
  // frontClient must be assigned before a request reaches /front, since this handler calls it with
  // the incoming request.
  serve("/front")((req, resp) => resp.getWriter.print(frontClient(req).httpGet(url("/back")).send().body))
  server.setHandler(context)
  server.start()

  /**
   * The server binds port 0, so the real port is read back from the first connector after start.
   */
  private def url(path: String) = s"http://127.0.0.1:${server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort}$path"

  @After def stop(): Unit = {
    factory.create().httpClient.stop()
    server.stop()
  }

  @Test def sendsEachMethodAndFollowsRedirects(): Unit = {
    val client = factory.create()
    val get = client.httpGet(url("/echo")).send()
    assertEquals(("GET\nTestAgent\nnull\nnull\n", 200, "OK"), (get.body, get.code, get.message))
    val post = client.httpPost(url("/echo"))
    post.request.content(new StringContentProvider("a=1"))
    assertEquals("POST\nTestAgent\nnull\nnull\na=1", post.send().body)
    assertTrue(client.httpPut(url("/echo")).send().body.startsWith("PUT\n"))
    assertTrue(client.httpDelete(url("/echo")).send().body.startsWith("DELETE\n"))
    // The redirect is followed to /echo, so the body equals that of a direct GET.
    assertEquals("GET\nTestAgent\nnull\nnull\n", client.httpGet(url("/redirect")).send().body)
  }

  @Test def sendsHeadersAndCookiesOnEveryRequest(): Unit = {
    val cookie = new Cookie("session", "abc")
    val client = factory.create(httpHeaders = Map("X-Test" -> "yes"), cookies = Seq(cookie))
    for (_ <- 1 to 2) assertEquals("GET\nTestAgent\nyes\nsession=abc\n", client.httpGet(url("/echo")).send().body)
    assertEquals("session=abc", client.cookieToString(cookie))
  }

  @Test def errorStatusIsLeft(): Unit = {
    val client = factory.create()
    // A 404 turns into Left of code and reason, while a 200 gives Right of the body.
    assertEquals(Left((404, "Not Found")), client.httpGet(url("/missing")).send().toEither)
    assertEquals(Right("GET\nTestAgent\nnull\nnull\n"), client.httpGet(url("/echo")).send().toEither)
    // A null body gives None even with status 200.
    assertEquals(None, PiResponse[String](null, 200, "OK", null).toOption)
  }

  @Test def capsBodySizeAndTimesOut(): Unit = {
    val client = factory.create(maxResponseSizeMb = 1, timeout = 500.millis)
    assertEquals(512 * 1024, client.httpGet(url("/bytes?kb=512")).send().body.length)
    // 2048 KB is more than the 1 MB buffer, so the listener fails and get() throws. newRequest
    // shows the same limit.
    assertThrows(classOf[ExecutionException], () => client.httpGet(url("/bytes?kb=2048")).send())
    assertThrows(classOf[ExecutionException], () => client.newRequest(HttpMethod.GET, url("/bytes?kb=2048")).send())
    assertThrows(classOf[ExecutionException], () => client.httpGet(url("/slow")).send())
  }

  @Test def h2FactoryFallsBackToHttp11(): Unit = {
    // The test server speaks only HTTP/1.1, and the body shows the default user agent.
    val response = DefaultPiH2ClientFactory.create().httpGet(url("/echo")).send()
    assertEquals(HttpVersion.HTTP_1_1, response.httpResponse.getVersion)
    assertTrue(response.body.startsWith("GET\nPicoocClient\n"))
  }

  private def front(cookies: Cookie*) = factory.create(cookies = cookies).httpGet(url("/front")).send().body

  @Test def createBasedOnHttpRequestPassesCookiesOn(): Unit = {
    frontClient = req => factory.createBasedOnHttpRequest(req)
    assertEquals("a=1; b=2", front(new Cookie("a", "1"), new Cookie("b", "2")))
    // With no cookies sent, /back gets no Cookie header and prints "null".
    assertEquals("null", front())
  }

  @Test def createBasedOnFiltersCookies(): Unit = {
    // The filter keeps only cookie "a", so "b" is not forwarded.
    frontClient = req => factory.createBasedOn(new HttpResourceRequest(req), cookiesFilter = _.getName == "a")
    assertEquals("a=1", front(new Cookie("a", "1"), new Cookie("b", "2")))
    assertEquals("null", front())
  }
}
