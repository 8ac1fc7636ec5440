/*
 * Exercises the web app's servlets end to end over real HTTP connections. start builds an exports
 * directory under a temporary folder, points the system property at it and starts PlatformServer
 * once for the whole class on a free port, and stop shuts it down. Each test reaches that shared
 * server through open, which looks up the bound port, and reads replies through body. The node
 * test changes the shared platform MBean server and restores it in a finally block, while
 * forwardWithoutRuntime runs a separate Jetty server of its own.
 */
package com.g1.dcg.server.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.PlatformServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calls the servlets over HTTP in the platform stand-in, so that web.xml joins them as in use.
 */
public class ServerTest {
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        Path root = Files.createTempDirectory("exports-test");
        Path exportsDir = Files.createDirectories(root.resolve("exports"));
        Files.createDirectories(exportsDir.resolve("lib"));
        Files.write(exportsDir.resolve("lib/a.jar"), "jar bytes".getBytes(StandardCharsets.UTF_8));
        Files.write(exportsDir.resolve("a.bin"), "bin bytes".getBytes(StandardCharsets.UTF_8));
        // The symbolic link inside exports leads to this file outside it, so the request for
        // link.txt checks that a path resolving outside the directory is refused.
        Path outside = Files.write(root.resolve("outside.txt"), "secret".getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(exportsDir.resolve("link.txt"), outside);
        // This is the directory the exports tests read from: a request for "/exports/lib/a.jar"
        // returns the "jar bytes" written above.
        System.setProperty("g1.server.exports.dir", exportsDir.toString());
        // Port 0 binds any free port, so open must ask the connector for the real one.
        server = PlatformServer.start(0);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @Test
    public void servesExportFileWithContentType() throws IOException {
        HttpURLConnection connection = open("GET", "/exports/lib/a.jar");
        assertEquals(200, connection.getResponseCode());
        assertEquals("application/java-archive", connection.getContentType());
        assertEquals("jar bytes", body(connection));
    }

    @Test
    public void servesUnknownExtensionWithoutContentType() throws IOException {
        HttpURLConnection connection = open("GET", "/exports/a.bin");
        assertEquals(200, connection.getResponseCode());
        // The extension ".bin" has no known content type, so no Content-Type header is sent and
        // getContentType returns null.
        assertNull(connection.getContentType());
        assertEquals("bin bytes", body(connection));
    }

    @Test
    public void refusesMissingOutsideAndShortPaths() throws IOException {
        // A missing file, a link leading outside the directory and "/export", which is shorter
        // than the "/exports" prefix, are all answered with 500.
        assertEquals(500, open("GET", "/exports/missing.txt").getResponseCode());
        assertEquals(500, open("GET", "/exports/link.txt").getResponseCode());
        assertEquals(500, open("GET", "/export").getResponseCode());
    }

    @Test
    public void forwardsGetAndPostToRuntime() throws Exception {
        // RuntimeServlet echoes the method and request URI, so "/runtime/services" proves the call
        // was forwarded under "/runtime" with its query parameter kept.
        assertEquals("GET /runtime/services\nname=value\n", body(open("GET", "/services?name=value")));

        HttpURLConnection post = open("POST", "/services");
        post.setDoOutput(true);
        try (OutputStream output = post.getOutputStream()) {
            output.write("name=posted".getBytes(StandardCharsets.UTF_8));
        }
        // The posted body arrives as a request parameter, the same as the query string did for
        // GET.
        assertEquals("POST /runtime/services\nname=posted\n", body(post));

        // With nothing deployed at "/runtime" the forward answers 503, both under a named context
        // path and under the root one.
        assertEquals(503, forwardWithoutRuntime("/dcg"));
        assertEquals(503, forwardWithoutRuntime("/"));
    }

    @Test
    public void reportsStatusWithoutNodes() throws IOException {
        String json = body(open("GET", "/status"));
        // Without the "nodes" parameter the JSON carries no clusterCounts at all.
        assertFalse(json.contains("clusterCounts"));
        Status status = new ObjectMapper().readValue(json, Status.class);
        assertEquals(InetAddress.getLocalHost().getHostAddress(), status.getAddress());
        assertTrue(status.getHeapMemoryUsagePercentage() > 0);
        assertFalse(status.getDiskUsagePercentage().isEmpty());
    }

    @Test
    public void reportsNodesAndLeavesOutMissingMBean() throws Exception {
        Status status = new ObjectMapper().readValue(body(open("GET", "/status?nodes")), Status.class);
        // One entry per registered node MBean, and each cluster lists this machine's address.
        assertEquals(3, status.getClusterCounts().size());
        assertTrue(status.getClusterCounts().get("repository").contains(status.getAddress()));

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
        ObjectName repository = new ObjectName(PlatformServer.NODE_MBEANS[2]);
        mBeanServer.unregisterMBean(repository);
        try {
            status = new ObjectMapper().readValue(body(open("GET", "/status?nodes")), Status.class);
            assertEquals(2, status.getClusterCounts().size());
            assertFalse(status.getClusterCounts().containsKey("repository"));
        } finally {
            // Registering it again leaves the shared MBean server as start set it up, so the other
            // tests still see three clusters.
            mBeanServer.registerMBean(new PlatformServer.Nodes(), repository);
        }
    }

    /**
     * Starts the forwarding servlet alone at contextPath, with nothing at "/runtime", and returns the
     * status of a GET of its "/services".
     */
    private static int forwardWithoutRuntime(String contextPath) throws Exception {
        Server alone = new Server(0);
        new ServletContextHandler(alone, contextPath).addServlet(RuntimeForwardingServlet.class, "/services");
        alone.start();
        try {
            int port = ((ServerConnector) alone.getConnectors()[0]).getLocalPort();
            // Stripping the trailing slash turns "/" into "/services" rather than "//services",
            // while "/dcg" gives "/dcg/services".
            URL url = new URL("http://localhost:" + port + contextPath.replaceAll("/$", "") + "/services");
            return ((HttpURLConnection) url.openConnection()).getResponseCode();
        } finally {
            alone.stop();
        }
    }

    private static HttpURLConnection open(String method, String path) throws IOException {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static String body(HttpURLConnection connection) throws IOException {
        // getInputStream throws for error statuses, so body is only called on successful
        // responses.
        try (InputStream input = connection.getInputStream()) {
            return IOUtils.toString(input, StandardCharsets.UTF_8);
        }
    }
}
