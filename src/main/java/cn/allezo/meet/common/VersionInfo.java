/*
 * A Serializable holder for a new-version record from the web service: version, download URL, size
 * and description, all strings with getters only.
 */
package cn.allezo.meet.common;

import java.io.Serializable;

/**
 * Web服务返回的新版本信息
 */
public class VersionInfo implements Serializable {
    /**
     * Fixed so that the serialized form stays compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String version;
    private String version_url;
    private String version_size;
    private String description;

    public String getVersion() {
        return version;
    }

    public String getVersion_url() {
        return version_url;
    }

    public String getVersion_size() {
        return version_size;
    }

    public String getDescription() {
        return description;
    }
}
