/*
 * Holds one snapshot of host and JVM load for Jackson to serialize as JSON. StatusServlet fills it
 * through the all-arguments constructor, while the no-argument constructor and setters let Jackson
 * build it back from JSON. The getter names give the JSON property names.
 */
package com.g1.dcg.server.servlet;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.Map;
import java.util.Set;

/**
 * Null fields are left out of the JSON, so clusterCounts is absent unless nodes were requested;
 * the double fields are primitives and are always written.
 */
@JsonTypeName("status")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Status {
    private String address;
    /**
     * StatusServlet stores -1 in these percentage fields when a figure could not be read.
     */
    private double systemCpuUsagePercentage;
    private double processCpuUsagePercentage;
    private double physicalMemoryUsagePercentage;
    private double heapMemoryUsagePercentage;
    /**
     * Keyed by file system root path, such as "/".
     */
    private Map<String, Double> diskUsagePercentage;
    /**
     * Keyed by "cluster", "index" or "repository", each mapping to the set that the matching MBean
     * reports as its Nodes attribute.
     */
    private Map<String, Set<String>> clusterCounts;

    public Status() {
    }

    /**
     * Keeps the given maps themselves rather than copies, so later changes to them show in the
     * output.
     */
    public Status(final String address, final double systemCpuUsagePercentage, final double processCpuUsagePercentage, final double physicalMemoryUsagePercentage,
                  final double heapMemoryUsagePercentage, final Map<String, Double> diskUsagePercentage, final Map<String, Set<String>> clusterCounts) {
        this.address = address;
        this.systemCpuUsagePercentage = systemCpuUsagePercentage;
        this.processCpuUsagePercentage = processCpuUsagePercentage;
        this.physicalMemoryUsagePercentage = physicalMemoryUsagePercentage;
        this.heapMemoryUsagePercentage = heapMemoryUsagePercentage;
        this.diskUsagePercentage = diskUsagePercentage;
        this.clusterCounts = clusterCounts;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getSystemCpuUsagePercentage() {
        return systemCpuUsagePercentage;
    }

    public void setSystemCpuUsagePercentage(double cpuUsagePercentage) {
        this.systemCpuUsagePercentage = cpuUsagePercentage;
    }

    public double getProcessCpuUsagePercentage() {
        return processCpuUsagePercentage;
    }

    public void setProcessCpuUsagePercentage(double processCpuUsagePercentage) {
        this.processCpuUsagePercentage = processCpuUsagePercentage;
    }

    public double getPhysicalMemoryUsagePercentage() {
        return physicalMemoryUsagePercentage;
    }

    public void setPhysicalMemoryUsagePercentage(double physicalMemoryUsagePercentage) {
        this.physicalMemoryUsagePercentage = physicalMemoryUsagePercentage;
    }

    public double getHeapMemoryUsagePercentage() {
        return heapMemoryUsagePercentage;
    }

    public void setHeapMemoryUsagePercentage(double heapMemoryUsagePercentage) {
        this.heapMemoryUsagePercentage = heapMemoryUsagePercentage;
    }

    public Map<String, Double> getDiskUsagePercentage() {
        return diskUsagePercentage;
    }

    public void setDiskUsagePercentage(Map<String, Double> diskUsagePercentage) {
        this.diskUsagePercentage = diskUsagePercentage;
    }

    public Map<String, Set<String>> getClusterCounts() {
        return clusterCounts;
    }

    public void setClusterCounts(Map<String, Set<String>> clusterCounts) {
        this.clusterCounts = clusterCounts;
    }
}
