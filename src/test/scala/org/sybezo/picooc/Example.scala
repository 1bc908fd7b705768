package org.sybezo.picooc

/**
 * GETs the URL given as the first argument and prints the status code, reason and body.
 */
object Example {
  def main(args: Array[String]): Unit = {
    val client = DefaultPiClientFactory.create()
    try {
      val response = client.httpGet(args(0)).send()
      println(s"${response.code} ${response.message}")
      println(response.body)
    } finally client.httpClient.stop()
  }
}
