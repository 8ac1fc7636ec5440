package com.g1.dcg.server.spring;

import javax.servlet.http.HttpServlet;

/**
 * Base class of the servlets that run inside the server's web application.
 * Subclasses use only the members of HttpServlet.
 */
public abstract class BeanLocatingServlet extends HttpServlet {
}
