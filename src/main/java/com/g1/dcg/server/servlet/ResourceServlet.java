/*
 * Streams a file from the directory named by the g1.server.exports.dir system property in reply to
 * a GET. doGet strips a fixed-length prefix from the path info to get a path relative to that
 * directory, and uses isInsideDirectory to refuse anything that resolves outside it. It then picks
 * a content type from the path's last extension through the map filled in the constructor, and
 * copies the file bytes to the response. Failures are stored on the request and rethrown.
 */
package com.g1.dcg.server.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Serves export files (.dll, .jar, .txt and others) from the file system.
 * Files are read from the directory named by the g1.server.exports.dir system property.
 * Request paths are expected to carry the /exports/ prefix.
 */
public class ResourceServlet extends HttpServlet {
    private static final Log log = LogFactory.getLog(ResourceServlet.class);

    private static final String CONTENT_TYPE_ASSEMBLY = "application/.net-assembly";
    private static final String CONTENT_TYPE_JAR = "application/java-archive";
    private static final String CONTENT_TYPE_TXT = "text/plain";
    private static final String EXPORTS_PREFIX = "/exports/";

    /**
     * Keys are extensions with their leading dot and are matched case-sensitively, so ".JAR" finds
     * no type.
     */
    private Map contentTypeMap = new HashMap();

    public ResourceServlet() {
        contentTypeMap.put(".dll", CONTENT_TYPE_ASSEMBLY);
        contentTypeMap.put(".jar", CONTENT_TYPE_JAR);
        contentTypeMap.put(".txt", CONTENT_TYPE_TXT);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
        	String path = req.getPathInfo();
        	// Drops the first nine characters without checking that they are "/exports/", so
        	// "/exports/tools/a.dll" gives "tools/a.dll"; a null or shorter path throws here and
        	// ends up as a ServletException.
        	String filename = path.substring(EXPORTS_PREFIX.length());
        	String exportsDir = System.getProperty("g1.server.exports.dir");
        	File file = new File(exportsDir, filename);
        	File baseDir = new File(exportsDir, "");
        	// A missing file and one outside the directory are both reported as not found.
        	if (!isInsideDirectory(baseDir, file) || !file.exists()) {
        		throw new FileNotFoundException("Exports file not found: " + file.getAbsolutePath());
        	}
            // Looks at the whole request path, so a dot in a directory name above an extensionless
            // file yields no match and no content type is set.
            String contentType = getContentType(path);
            if (contentType != null) {
                res.setContentType(contentType);
            }
            InputStream fileInput = null;
            OutputStream output = null;
            try {
            	fileInput = new FileInputStream(file);
                output = res.getOutputStream();
                IOUtils.copy(fileInput, output);
                output.flush();
            } finally {
                IOUtils.closeQuietly(fileInput);
                IOUtils.closeQuietly(output);
            }
        } catch (IOException e) {
            if (log.isDebugEnabled()) {
                log.error(e);
            }
            // IOExceptions are rethrown as they are and everything else is wrapped; either way the
            // exception is left on the request for an error page. Logging happens only when debug
            // is enabled.
            req.setAttribute("javax.servlet.jsp.jspException", e);
            throw e;
        } catch (Exception e) {
            if (log.isDebugEnabled()) {
                log.error(e);
            }
            req.setAttribute("javax.servlet.jsp.jspException", e);
            throw new ServletException(e);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. With base /data/exports, a
     * request for /exports/../x.txt resolves to /data/x.txt and fails. The appended separator
     * stops a sibling such as /data/exports2 from passing.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return file.getCanonicalPath().startsWith(basePath);
    }

    private String getContentType(String fileName) {
        if (fileName == null) {
            return null;
        }
        int index = fileName.lastIndexOf(".");
        if (index > -1) {
            String extension = fileName.substring(index);
            return (String) contentTypeMap.get(extension);
        }
        return null;
    }
}
