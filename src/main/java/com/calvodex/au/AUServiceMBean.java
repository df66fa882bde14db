package com.calvodex.au;

/**
 * The management interface of AUService; it exposes no operation.
 */
public interface AUServiceMBean {
}
