/*
 * Stand-in for Okta, which can't be had here: serves the one call OktaGroupSource makes,
 * GET /api/v1/users/{id}/groups with "Authorization: SSWS <token>", from okta-groups.json beside it
 * (Okta user id -> groups), a page at a time, linking the pages with Link headers as Okta does.
 * Arguments: port, token, page size, and optionally another data file.
 */
import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

int port = args[0] as int
String token = args[1]
int pageSize = args[2] as int
ObjectMapper json = new ObjectMapper()
Map<String, List<Map>> groupsByUser = json.readValue(new File(args.length > 3 ? args[3] : 'stubs/okta-groups.json'), Map)

def send = { HttpExchange ex, int status, Object body ->
    byte[] bytes = json.writeValueAsBytes(body)
    ex.responseHeaders.set('Content-Type', 'application/json')
    ex.sendResponseHeaders(status, bytes.length)
    ex.responseBody.withStream { it.write(bytes) }
}

HttpServer server = HttpServer.create(new InetSocketAddress('localhost', port), 0)
server.createContext('/api/v1/users/') { HttpExchange ex ->
    URI uri = ex.requestURI
    if (ex.requestHeaders.getFirst('Authorization') != "SSWS ${token}".toString())
        return send(ex, 401, [errorCode: 'E0000011', errorSummary: 'Invalid token provided'])
    def path = uri.path =~ '^/api/v1/users/([^/]+)/groups$'
    List<Map> groups = path.matches() ? groupsByUser[path.group(1)] : null
    if (groups == null)
        return send(ex, 404, [errorCode: 'E0000007', errorSummary: "Not found: Resource not found: ${uri.path}".toString()])
    Map<String, String> query = uri.rawQuery ? uri.rawQuery.split('&').collectEntries { it.split('=', 2) as List } : [:]
    int limit = query.limit ? query.limit as int : pageSize
    int start = query.after ? groups.findIndexOf { it.id == query.after } + 1 : 0
    List<Map> page = groups.subList(start, Math.min(start + limit, groups.size()))
    String url = "http://${ex.requestHeaders.getFirst('Host')}${uri.path}"
    ex.responseHeaders.add('Link', "<${url}${uri.rawQuery ? '?' + uri.rawQuery : ''}>; rel=\"self\"")
    if (start + limit < groups.size())
        ex.responseHeaders.add('Link', "<${url}?after=${page.last().id}&limit=${limit}>; rel=\"next\"")
    send(ex, 200, page)
}
server.start()
println "Okta stand-in listening on http://localhost:${port}"
