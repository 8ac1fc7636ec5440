package com.g1.dcg.server.servlet;

import com.g1.dcg.server.spring.BeanLocatingServlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Forwards HTTP GET and POST requests to the same servlet path in the Runtime web application.
 */
public class RuntimeForwardingServlet extends BeanLocatingServlet {


    private static final String RUNTIME_CONTEXT_PATH = "/runtime";

    /**
     * Handles an HTTP POST request by forwarding it.
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processHTTPRequest(req, res);
    }

    /**
     * Handles an HTTP GET request by forwarding it.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        processHTTPRequest(req, res);
    }

    /**
     * The servlet path of this request is reused unchanged in the context at "/runtime".
     * getContext returns null when the container does not allow cross-context access, and may return
     * this web application's own context when nothing is deployed at "/runtime"; either way the
     * request gets 503 (Service Unavailable) instead of being forwarded.
     */
    private void processHTTPRequest(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        String path = req.getServletPath();
        ServletContext dcgContext = getServletContext();
        ServletContext runtimeContext = dcgContext.getContext(RUNTIME_CONTEXT_PATH);
        if (runtimeContext == null || runtimeContext.getContextPath().equals(dcgContext.getContextPath())) {
            res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No context to forward to at " + RUNTIME_CONTEXT_PATH);
            return;
        }
        RequestDispatcher dispatcher = runtimeContext.getRequestDispatcher(path);
        // Forwarding needs a response that is not yet committed. Control passes to the target, and
        // nothing here writes afterwards.
        dispatcher.forward(req, res);
    }
}
