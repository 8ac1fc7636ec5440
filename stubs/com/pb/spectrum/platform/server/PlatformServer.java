/*
 * Stand-in for the platform server that hosts this web app in use. It starts an embedded Jetty
 * server holding the web app at "/" and a stand-in for the Runtime web application at "/runtime",
 * and registers stand-ins for the platform's cache, index and repository MBeans, each reporting
 * this machine as the only node of its cluster.
 */
package com.pb.spectrum.platform.server;

import com.pb.spectrum.platform.server.common.InetUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;

public class PlatformServer {

    public static final String[] NODE_MBEANS = {
        "com.pb.spectrum.platform.cache:service=HazelcastMBean",
        "com.pb.spectrum.platform.index:service=ElasticsearchMBean",
        "com.pb.spectrum.platform.repository:service=Neo4jMBean"
    };

    /**
     * Starts the server on the port named by the system property "port", 8080 by default.
     */
    public static void main(String[] args) throws Exception {
        start(Integer.getInteger("port", 8080)).join();
    }

    /**
     * Registers the MBeans, then starts the server. Port 0 takes a free port.
     */
    public static Server start(int port) throws Exception {
        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        for (String name : NODE_MBEANS) {
            mBeanServer.registerMBean(new Nodes(), new ObjectName(name));
        }
        WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
        ServletContextHandler runtime = new ServletContextHandler();
        runtime.setContextPath("/runtime");
        runtime.addServlet(RuntimeServlet.class, "/*");
        Server server = new Server(port);
        server.setHandler(new ContextHandlerCollection(webApp, runtime));
        server.start();
        return server;
    }

    /**
     * A standard MBean interface, so that getAttribute hands back the Set itself.
     */
    public interface NodesMBean {
        Set<String> getNodes();
    }

    /**
     * A cluster of one machine: its only node is this machine's address.
     */
    public static class Nodes implements NodesMBean {
        private final Set<String> nodes;

        public Nodes() throws UnknownHostException {
            nodes = Collections.singleton(InetUtil.resolveAddress(""));
        }

        public Set<String> getNodes() {
            return nodes;
        }
    }

    /**
     * Stands in for the Runtime web application: answers with the method, the path it was reached
     * at and the request parameters, one name=value a line.
     */
    public static class RuntimeServlet extends HttpServlet {
        public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.setContentType("text/plain");
            PrintWriter writer = res.getWriter();
            writer.println(req.getMethod() + " " + req.getRequestURI());
            for (Map.Entry<String, String[]> parameter : req.getParameterMap().entrySet()) {
                for (String value : parameter.getValue()) {
                    writer.println(parameter.getKey() + "=" + value);
                }
            }
        }

        public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
            doGet(req, res);
        }
    }
}
