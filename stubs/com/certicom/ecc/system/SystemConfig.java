/*
 * Stand-in for the Certicom system configuration, which no registry serves.
 * It keeps the settings it is given; the keys that BouncyCastle decodes
 * name their own curve.
 */
package com.certicom.ecc.system;

public class SystemConfig {

    private static final SystemConfig config = new SystemConfig();

    String curve;
    int conformance;
    int ptCompression;
    int format;

    public static SystemConfig getConfig() {
        return config;
    }

    public void setCurve(String curve) {
        this.curve = curve;
    }

    public void setConformance(int conformance) {
        this.conformance = conformance;
    }

    public void setPtCompression(int ptCompression) {
        this.ptCompression = ptCompression;
    }

    public void setFormat(int format) {
        this.format = format;
    }
}
