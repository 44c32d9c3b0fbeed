/*
 * Reports long properties by key, active and enabled flags, and uptime.
 */
package sysinfo;

public interface SystemInfo {
    long getLongProperty(String key);
    boolean isActive();
    boolean isEnabled();
    long getUptime();
}
