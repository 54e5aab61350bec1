/*
 * Lets a request under /ui/ through the filter chain only when the session's "loginView" attribute
 * holds a LoginView that reports itself logged in; any other request is redirected to index.xhtml
 * under the application's context path.
 */
package de.welritra.xmdm.view;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authorization filter
 */
@WebFilter("/ui/*")
public class AuthorizationFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        // getSession() creates a session when none exists, so a first visit finds no attribute and
        // is redirected.
        LoginView loginView = (LoginView)req.getSession().getAttribute("loginView");

        if (loginView != null && loginView.isLoggedIn()){
        chain.doFilter(request, response);
        }
        else {
            HttpServletResponse res = (HttpServletResponse) response;
            res.sendRedirect(req.getContextPath() + "/index.xhtml");
        }

    }

    @Override
    public void destroy() {
    }
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
