/*
 * Answers a GET with a JSON Status built from live readings: host and process CPU load, physical
 * memory, heap, and used space on each file system root, each given as a percentage or as -1 when
 * unavailable. When the query string has a nodes parameter, it also reads a Nodes attribute from
 * three platform MBeans. Each reading is taken on its own, so one failure leaves only its own
 * value at -1 or its own key absent. The object is written with a new ObjectMapper per request.
 */
package com.g1.dcg.server.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.platform.server.common.InetUtil;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class StatusServlet extends HttpServlet {

    private static final Logger logger = LoggerFactory.getLogger(StatusServlet.class);

    public static final String NODES = "Nodes";

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        final String ip = InetUtil.resolveAddress("");

        final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        // Called by name through reflection because getSystemCpuLoad is not on the
        // java.lang.management interface; where the runtime lacks it, the exception is caught and
        // -1 stays. A load fraction of 0.25 becomes 25.0.
        double systemCpu = -1;
        try {
            systemCpu = 100.0 * (double) MethodUtils.invokeExactMethod(operatingSystemMXBean, "getSystemCpuLoad");
        } catch (final Exception e) {
            logger.debug("Memory MBeans not available on this platform");
        }

        double processCpu = -1;
        try {
            processCpu = 100.0 * (double) MethodUtils.invokeExactMethod(operatingSystemMXBean, "getProcessCpuLoad");
        } catch (final Exception e) {
            logger.debug("Memory MBeans not available on this platform");
        }

        // With 16 GiB total and 4 GiB free, used is 12 GiB and the result is 75.0.
        double ramPercentage = -1;
        try {
            long totalMemory = (long) MethodUtils.invokeExactMethod(operatingSystemMXBean, "getTotalPhysicalMemorySize");
            long freeMemory = (long) MethodUtils.invokeExactMethod(operatingSystemMXBean, "getFreePhysicalMemorySize");
            long usedMemory = totalMemory - freeMemory;
            ramPercentage = calculatePercentage(usedMemory, totalMemory);
        } catch (final Exception e) {
            logger.debug("Memory MBeans not available on this platform");
        }

        final MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

        final MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();

        // getMax is -1 when no heap limit is defined, which calculatePercentage turns into -1.
        final long maxHeapMemory = memoryUsage.getMax();
        final long usedHeapMemory = memoryUsage.getUsed();

        final double heapPercentage = calculatePercentage(usedHeapMemory, maxHeapMemory);

        final Map<String, Double> diskUsage = new LinkedHashMap<>();
        final File[] rootFiles = File.listRoots();
        // A null root list leaves the map empty. The LinkedHashMap keeps roots in listRoots order,
        // and a root reporting zero total space maps to -1.
        Optional.ofNullable(rootFiles).ifPresent(files -> Arrays.asList(files).forEach(root -> {
            long totalSpace = root.getTotalSpace();
            long freeSpace = root.getFreeSpace();
            long usedSpace = totalSpace - freeSpace;
            double percentage = calculatePercentage(usedSpace, totalSpace);
            diskUsage.put(root.getPath(), percentage);
        }));

        MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

        // Without a query string, getQueryString returns null, so the string ends in "?null" and
        // holds no nodes key. Only the parameter's presence counts, so "?nodes" and "?nodes=false"
        // both add node data.
        UriComponents components = UriComponentsBuilder.fromUriString(req.getRequestURI() + "?" + req.getQueryString()).build();
        MultiValueMap<String, String> queryParameters = components.getQueryParams();

        // Stays null when nodes are not requested, which drops clusterCounts from the JSON.
        Map<String, Set<String>> nodes = null;
        if (queryParameters.containsKey("nodes")) {
            nodes = new HashMap<>();
            // Each MBean is read in its own try, so an unregistered bean only leaves its own key
            // out.
            try {
                final ObjectName hazelcastObjectName = new ObjectName("com.pb.spectrum.platform.cache:service=HazelcastMBean");
                final Set<String> instances = (Set<String>) mBeanServer.getAttribute(hazelcastObjectName, NODES);
                nodes.put("cluster", instances);

            } catch (final Exception e) {
                logger.error("Exception while calling Hazelcast MBean", e);
            }

            try {
                final ObjectName indexObjectName = new ObjectName("com.pb.spectrum.platform.index:service=ElasticsearchMBean");
                final Set<String> instances = (Set<String>) mBeanServer.getAttribute(indexObjectName, NODES);
                nodes.put("index", instances);

            } catch (final Exception e) {
                logger.error("Exception while calling Elasticsearch MBean", e);
            }

            try {
                final ObjectName repositoryObjectName = new ObjectName("com.pb.spectrum.platform.repository:service=Neo4jMBean");
                final Set<String> instances = (Set<String>) mBeanServer.getAttribute(repositoryObjectName, NODES);
                nodes.put("repository", instances);

            } catch (final Exception e) {
                logger.error("Exception while calling Neo4j MBean", e);
            }
        }

        final Status status = new Status(ip, systemCpu, processCpu, ramPercentage, heapPercentage, diskUsage, nodes);

        final Writer writer = resp.getWriter();
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.writeValue(writer, status);
        writer.flush();
    }

    /**
     * Returns -1 when the total is zero or negative; otherwise a used value of 3 with a total of 4
     * gives 75.0.
     */
    private double calculatePercentage(final long usedSpace, final long totalSpace) {
        return (totalSpace > 0) ? ((100.0 * usedSpace) / totalSpace) : -1;
    }


}
