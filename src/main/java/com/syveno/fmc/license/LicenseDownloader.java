/*
 * Logs in to the license web site with a user name and password and returns the license page body
 * as a string, presenting itself like a browser. login builds the Jersey client and the shared
 * base resource, GETs the login page to collect cookies and the hidden authenticity token, then
 * POSTs the login form. A 302 reply counts as success. Cookies, token, Referer and Origin live in
 * fields that createResource turns into headers, so login must run before any other request.
 * downloadLicenseFile calls login when needed and then GETs account/license.
 */
package com.syveno.fmc.license;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.representation.Form;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseDownloader {
    private static final transient Logger LOG = LoggerFactory.getLogger(LicenseDownloader.class);

    /**
     * Base URL, overridable through the com.syveno.fmc.license.site system property; paths such as
     * login and account/license are appended to it.
     */
    private final String site = System.getProperty("com.syveno.fmc.license.site", "https://vendor-portal.example/");
    private String userName;
    private String password;
    private Client client;

    private String authToken;
    private String eloquaToken;
    /**
     * Cookie header value in name=value; name=value form, rebuilt by loadCookies; while null no
     * Cookie header is sent.
     */
    private String cookiesText;
    private String referrer = site + "login";
    private String accept = "application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5";
    private String origin = "https://vendor-portal.example";
    private WebResource sharedResource;
    private boolean useEloquaGuid = false;
    private boolean loggedIn;


    public String downloadLicenseFile() throws InvalidUserOrPasswordException {
        if (!loggedIn) {
            login();
        }
        if (loggedIn) {
            LOG.debug("Getting license...");
            // The license request is sent as if coming from the account page and without an Origin
            // header, because createResource skips Origin when it is null.
            referrer = site + "account";
            origin = null;
            WebResource.Builder resource = createResource("account/license");
            ClientResponse answer = resource.get(ClientResponse.class);
            dump(answer);
            // The body is returned whatever the status code; only login checks the status.
            return answer.getEntity(String.class);
        } else {
            return null;
        }
    }

    public void login() throws InvalidUserOrPasswordException {
        client = Client.create();
        // Redirects must not be followed, because a successful login is recognised by receiving
        // the 302 itself.
        client.setFollowRedirects(false);
        sharedResource = client.resource(site);

        loggedIn = false;
        // Clearing cookies makes the first login-page GET go out without a Cookie header, even on
        // a repeated login.
        cookiesText = null;
        String login = "login";
        WebResource.Builder resource = createResource(login);
        ClientResponse answer = resource.get(ClientResponse.class);
        dump(answer);
        String html = answer.getEntity(String.class);
        loadCookies(answer);

        // lets find the form fields
        authToken = parseHiddenFormField(html, "authenticity_token");
        if (useEloquaGuid) {
            eloquaToken = parseHiddenFormField(html, "eloqua_customer_guid");
        }
        resource = createResource(login).type("application/x-www-form-urlencoded");

        Form form = new Form();
        form.add("authenticity_token", authToken);
        // The second hidden field is sent only when a value for it was parsed from the login page.
        if (eloquaToken != null) {
            form.add("eloqua_customer_guid", eloquaToken);
        }
        form.add("login", userName);
        form.add("password", password);

        answer = resource.post(ClientResponse.class, form);
        dump(answer);

        int status = answer.getStatus();
        // Any status other than 302 is treated as a failed login.
        if (status == 302) {
            loggedIn = true;
            loadCookies(answer);
            html = answer.getEntity(String.class);

            String newToken = parseHiddenFormField(html, "authenticity_token");

            // save the new auth token
            if (newToken != null) {
                LOG.debug("Received a new authToken");
                authToken = newToken;
            }
        } else {
            throw new InvalidUserOrPasswordException();
        }
    }

    protected void loadCookies(ClientResponse answer) {
        // Each Set-Cookie header is reduced to name=value and joined with "; ", dropping
        // attributes such as Path; for example a=1 and b=2 give a=1; b=2. A response without
        // cookies leaves the previous value in place.
        List<String> cookies = answer.getHeaders().get("Set-Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String cookieText : cookies) {
                Cookie cookie = Cookie.valueOf(cookieText);
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                String name = cookie.getName();
                LOG.debug("Loaded cookie " + name);
                sb.append(name);
                sb.append("=");
                sb.append(cookie.getValue());
            }
            cookiesText = sb.toString();
            LOG.debug("Sending " + cookies.size() + " cookies");
        }
    }

    protected String parseHiddenFormField(String html, String name) {
        String answer = null;
        // The value must be a run of word characters (letters, digits, underscore), and . does not
        // match newlines, so the whole input tag must sit on one line; for example <input
        // type="hidden" name="authenticity_token" value="abc123"> yields abc123. With no match the
        // result is null and a warning is logged.
        Pattern regex = Pattern.compile("<input.*name=\"" + name + "\".*value=\"(\\w+)\".*>");
        Matcher matcher = regex.matcher(html);
        if (!matcher.find()) {
            LOG.warn("Could not find hidden form field with name: " + name);
        } else {
            answer = matcher.group(1);
            LOG.debug("Found hidden form field " + name);
        }
        return answer;
    }

    protected void dump(ClientResponse answer) {
        LOG.debug("    Found: " + answer.getStatus());
        LOG.debug("    Headers: " + answer.getHeaders());
    }


    protected WebResource.Builder createResource(String path) {
        // Every request carries fixed Accept, Connection, Host and browser-style User-Agent
        // headers plus the current Referer; sharedResource is set only by login, so login must
        // have run first.
        WebResource.Builder resource = sharedResource.path(path).header("Accept", accept).header("Connection", "keep-alive").header("Host", "vendor-portal.example").header("Referer", referrer).header("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_6_6; en-US) AppleWebKit/534.16 (KHTML, like Gecko) Chrome/10.0.648.204 Safari/534.16");
        if (origin != null) {
            resource = resource.header("Origin", origin);
        }
        if (cookiesText != null) {
            resource = resource.header("Cookie", cookiesText);
        }
        return resource;
    }

    // Properties

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Client getClient() {
        return client;
    }

    /**
     * login replaces the client with a freshly created one, so a client set here is overwritten on
     * the next login.
     */
    public void setClient(Client client) {
        this.client = client;
    }
}
