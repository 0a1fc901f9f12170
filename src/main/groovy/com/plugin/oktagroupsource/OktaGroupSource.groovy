/*
 * Supplies Rundeck with the signed-in user's group names by asking the Okta API which groups that
 * user belongs to. getGroups returns an empty list unless the plugin is enabled, the login is
 * OAuth2, and both token and hostname are set. It takes the Okta user id from the principal and
 * fetches the first page of groups. It then keeps requesting the URL that getNextPage extracts
 * from each response's link header, adding the names getRoles filters out of each page. An
 * exception ends the loop, is logged, and the names gathered before it are still returned.
 */
package com.plugin.oktagroupsource

import com.dtolabs.rundeck.core.plugins.Plugin
import com.dtolabs.rundeck.core.plugins.configuration.PropertyScope
import com.dtolabs.rundeck.plugins.descriptions.PluginDescription
import com.dtolabs.rundeck.plugins.descriptions.PluginProperty
import com.dtolabs.rundeck.plugins.descriptions.SelectValues
import com.dtolabs.rundeck.plugins.user.groups.UserGroupSourcePlugin
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper

import groovy.transform.PackageScope

import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.context.SecurityContextHolder

@Plugin(service = 'UserGroupSource', name = 'OktaGroupSource')
@PluginDescription(description = 'Get Okta groups from the Okta API', title = 'Okta Group Source')
class OktaGroupSource implements UserGroupSourcePlugin{
    private static final Logger LOG = LoggerFactory.getLogger(OktaGroupSource)
    private static final String APP_JSON = 'application/json'
    private static final ObjectMapper jsonMapper = new ObjectMapper()
    /**
     * One client instance is shared by every request this plugin sends, including all the
     * pagination requests.
     */
    OkHttpClient client = new OkHttpClient()

    @PluginProperty(
            name = 'apiToken',
            description = 'Your Okta API Token that will be used to list user groups',
            title = 'API Token',
            scope = PropertyScope.Framework
    )
    String apiToken

    @PluginProperty(
            name = 'oktaHostName',
            description = 'The hostname of your Okta server',
            title = 'Okta Hostname',
            scope = PropertyScope.Framework
    )
    String oktaHostname

    @PluginProperty(
            defaultValue = 'OKTA_GROUP',
            name = 'includedGroupTypes',
            description = 'The Okta group types to include for the user',
            title = 'Add Okta Group Types',
            scope = PropertyScope.Framework
    )
    /**
     * getRoles compares each group's type field against these values; freeSelect allows types
     * beyond the two listed.
     */
    @SelectValues(freeSelect = true, multiOption=true, values=['APP_GROUP', 'OKTA_GROUP'])
    List<String> includedGroupTypes=['OKTA_GROUP']

    @PluginProperty(
            defaultValue = 'false',
            name = 'enabled',
            description = 'Enable this plugin',
            title = 'Enabled',
            scope = PropertyScope.Framework
    )
    boolean enabled = false

    /**
     * oktaHostname is appended directly after this prefix with no separator, so it is expected to
     * be a bare host name without a scheme.
     */
    String protocol = 'https://'

    @Override
    List<String> getGroups(String username, Map<String, Object> config) {
        List<String> roles = []
        // An empty string is the loop's stop signal, meaning no further page.
        String nextPage = ''

        if(!enabled)
            return roles

        // Only OAuth2 logins carry the Okta user id
        if(SecurityContextHolder.context.authentication.getClass().canonicalName != 'org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken')
            return roles

        if(!apiToken){
            writeErrorLog("API Token is required.")
            return roles
        }

        if(!oktaHostname){
            writeErrorLog("Okta hostname is required." )
            return roles
        }

        // The OAuth2 principal's sub attribute is used unchanged as the Okta user id in the
        // request path.
        String userid = SecurityContextHolder.context.authentication.principal.attributes.sub

        String apiUrl = "${protocol}${oktaHostname}/api/v1/users/${userid}/groups"
        LOG.debug("retrieving groups for user: " + userid)
        LOG.debug("API Url: ${apiUrl}")

        Request rq = getRequest(apiUrl)
        Response rsp = null

        try{
            rsp = client.newCall(rq).execute()
            // List addition builds a new list holding the names from every page read so far.
            roles = roles + getRoles(rsp)
            nextPage = getNextPage(rsp)
            // Follow the pagination links until no next page is given
            while (!nextPage.isEmpty()){
                rq = getRequest(nextPage)
                rsp = client.newCall(rq).execute()
                roles = roles + getRoles(rsp)
                nextPage = getNextPage(rsp)
            }
        }
        catch (Exception ex){
            LOG.error("Failed to fetch user groups from Okta", ex)
        }
        finally {
           if (rsp){
               rsp.close()
           }
        }
        LOG.info("Total roles: ${roles.size()}")
        return roles

    }

    /**
     * Package-private; getGroups uses it for the missing token and missing hostname messages.
     */
    @PackageScope
    void writeErrorLog(String msg){
        LOG.error(msg)
    }

    /**
     * Both the first request and every next-page request carry the same JSON headers and the SSWS
     * authorization with apiToken.
     */
    private Request getRequest(String url){
        HttpUrl.Builder httpBuilder = HttpUrl.parse(url).newBuilder()
        return new Request.Builder()
                .addHeader("Accept", APP_JSON)
                .addHeader("Content-Type", APP_JSON)
                .addHeader("Authorization", "SSWS ${apiToken}")
                .url(httpBuilder.build())
                .build()
    }

    private String getNextPage(Response response){
        String nextPage = ''
        Headers headers= response.headers()
        String value = headers.get('link')
        // The text between the first '<' and the first '>' is taken as the next URL; for a value
        // like <X>; rel="next", ini is 1 and end is the index of '>', giving X.
        if (value.contains('next')){
            int ini = value.indexOf('<') + 1
            int end = value.indexOf('>')
            nextPage = value.substring(ini, end)
        }
        return nextPage
    }

    private List<String> getRoles(Response response){
        // Reading the body as a string consumes it, so it is read once and reused for logging and
        // parsing.
        String responseText = response.body().string()
        if(LOG.traceEnabled) {
            LOG.trace("Okta Payload: ${responseText}")
        }
        // The anonymous TypeReference keeps the generic type, so Jackson parses the JSON array
        // into a list of maps.
        def typeRef = new TypeReference<ArrayList<HashMap>>() {}
        def oktaRoles = jsonMapper.readValue(responseText, typeRef)
        // With the default ['OKTA_GROUP'], a group whose type is APP_GROUP is dropped, and each
        // kept group contributes its profile.name.
        List<String> rolesFound = oktaRoles.findAll { includedGroupTypes.contains(it.type) }.collect { it.profile.name }
        LOG.debug("Adding roles: ${rolesFound}")
        return rolesFound
    }

}
