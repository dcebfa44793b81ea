package com.selrira.midapp.astdemo.config;

/**
 * Defines the policy for defining the certificate storing location (software, hardware or both).
 */

public enum CertificatePolicy {

    /**
     * Only hardware sends push registration to MIDENTITY. Software and both use VIRTUALDEVICE.
     */
    software, hardware, both
}
