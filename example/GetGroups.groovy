/*
 * Does Rundeck's part after an OAuth2 login: sets OktaGroupSource's properties by their plug-in
 * names, puts the login's OAuth2AuthenticationToken into the SecurityContextHolder, calls
 * getGroups and prints the groups it returns.
 * Arguments: Okta host:port, the user's sub, the group types (comma separated) and the API token,
 * which is empty when left out.
 */
import com.dtolabs.rundeck.core.plugins.configuration.PluginAdapterUtility
import com.plugin.oktagroupsource.OktaGroupSource
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.core.user.DefaultOAuth2User

OktaGroupSource plugin = new OktaGroupSource(protocol: 'http://')
PluginAdapterUtility.configureObjectFieldsWithProperties(plugin, [oktaHostName: args[0],
        includedGroupTypes: args[2], apiToken: args.length > 3 ? args[3] : '', enabled: 'true'])

def authorities = AuthorityUtils.createAuthorityList('ROLE_USER')
def user = new DefaultOAuth2User(authorities, [sub: args[1]], 'sub')
SecurityContextHolder.context.authentication = new OAuth2AuthenticationToken(user, authorities, 'okta')
println plugin.getGroups(args[1], [:])
