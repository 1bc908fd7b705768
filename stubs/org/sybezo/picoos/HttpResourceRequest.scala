// Stand-in for the picoos framework's resource request, which no registry serves: it holds only
// the member that picooc calls, the incoming servlet request.
package org.sybezo.picoos

import javax.servlet.http.HttpServletRequest

class HttpResourceRequest(val http: HttpServletRequest)
