/*
 * Checks OktaGroupSource.getGroups against a MockWebServer standing in for Okta. Each test queues
 * JSON pages, and before each test an OAuth2 login with sub 00u1 is put into the
 * SecurityContextHolder. The asserts look at the returned names, the logged errors and the
 * requests the server received.
 */
package com.plugin.oktagroupsource

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.After
import org.junit.Before
import org.junit.Test
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.authority.AuthorityUtils
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken
import org.springframework.security.oauth2.core.user.DefaultOAuth2User

import static org.junit.Assert.assertEquals

class OktaGroupSourceTest {
    MockWebServer server = new MockWebServer()
    List<String> errors = []
    /**
     * writeErrorLog is overridden to collect messages, so tests can check which setup checks
     * failed. The token 'secret' set here is what test one expects in the SSWS header.
     */
    OktaGroupSource plugin = new OktaGroupSource() {
        @Override
        void writeErrorLog(String msg) {
            errors << msg
        }
    }.tap { apiToken = 'secret'; enabled = true; protocol = 'http://' }

    @Before
    void login() {
        // Host and port only; the scheme comes from the protocol set above.
        plugin.oktaHostname = "${server.hostName}:${server.port}"
        def authorities = AuthorityUtils.createAuthorityList('ROLE_USER')
        def user = new DefaultOAuth2User(authorities, [sub: '00u1'], 'sub')
        // Request paths use this sub, not the username argument, as the first test's asserts show.
        SecurityContextHolder.context.authentication = new OAuth2AuthenticationToken(user, authorities, 'okta')
    }

    @After
    void logout() {
        // Clearing stops this login from leaking into later tests on the same thread.
        SecurityContextHolder.clearContext()
        server.shutdown()
    }

    /**
     * Each link becomes its own Link header.
     */
    private static MockResponse page(String groups, String... links) {
        MockResponse response = new MockResponse().setBody(groups)
        links.each { response.addHeader('Link', it) }
        return response
    }

    @Test
    void getGroupsReturnsTheOktaGroupsOfEveryPage() {
        String next = server.url('/api/v1/users/00u1/groups?after=00g2&limit=2')
        server.enqueue(page('[{"type":"OKTA_GROUP","profile":{"name":"Everyone"}},{"type":"APP_GROUP","profile":{"name":"app"}}]',
                "<${server.url('/api/v1/users/00u1/groups')}>; rel=\"self\"", "<${next}>; rel=\"next\""))
        // This page links only to itself, so paging stops after two requests.
        server.enqueue(page('[{"type":"OKTA_GROUP","profile":{"name":"ops"}}]', "<${next}>; rel=\"self\""))

        // 'app' is dropped because only OKTA_GROUP entries are kept.
        assertEquals(['Everyone', 'ops'], plugin.getGroups('alice', [:]))
        ['/api/v1/users/00u1/groups', '/api/v1/users/00u1/groups?after=00g2&limit=2'].each {
            def request = server.takeRequest()
            assertEquals(it, request.path)
            assertEquals('SSWS secret', request.getHeader('Authorization'))
        }
    }

    @Test
    void getGroupsReturnsNoGroupsWhenDisabledNotOAuth2OrNotSetUp() {
        plugin.enabled = false
        assertEquals([], plugin.getGroups('alice', [:]))
        plugin.enabled = true
        SecurityContextHolder.context.authentication = new UsernamePasswordAuthenticationToken('alice', 'pw')
        assertEquals([], plugin.getGroups('alice', [:]))

        // Restores the OAuth2 login after the password token.
        login()
        plugin.apiToken = ''
        assertEquals([], plugin.getGroups('alice', [:]))
        plugin.apiToken = 'secret'
        plugin.oktaHostname = ''
        assertEquals([], plugin.getGroups('alice', [:]))
        // Being disabled or having no OAuth2 login logs nothing; only the two missing settings
        // log.
        assertEquals(['API Token is required.', 'Okta hostname is required.'], errors)
        assertEquals(0, server.requestCount)
    }

    @Test
    void getGroupsKeepsTheGroupsFoundBeforeAnError() {
        server.enqueue(page('[{"type":"OKTA_GROUP","profile":{"name":"Everyone"}}]', "<${server.url('/next')}>; rel=\"next\""))
        server.enqueue(new MockResponse().setResponseCode(500).setBody('{"errorCode":"E0000009"}'))

        // The first page's group survives the 500 on the second.
        assertEquals(['Everyone'], plugin.getGroups('alice', [:]))
        assertEquals(2, server.requestCount)
    }
}
