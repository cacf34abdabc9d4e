/*
 * Holds what every user or group request carries: the identity name, the identity value and
 * original identity value, the attribute list, and the metadata with the target's connection
 * settings. The fields are plain bean properties, so the request JSON that RabbitConfig reads
 * fills them by name.
 */
package org.dalvavo.api.connector.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the request objects: the identity of the object, its attributes and the connection
 * settings of the request.
 */
public abstract class ConnectorObject {
    private String identityName;
    private String identityValue;
    private String originalIdentityValue;
    /**
     * Starts empty, so a request with no attributes still has a list. The getter hands out this
     * list itself, so a caller's changes stay in the object.
     */
    private List<StringConnectorAttribute> attributes = new ArrayList<>();
    /**
     * Null until set; ConnectorObjectUtils.readMetadataAttributeValue needs it to be set.
     */
    private ConnectorObjectMetaData metaData;

    public String getIdentityName() {
        return identityName;
    }

    public void setIdentityName(String identityName) {
        this.identityName = identityName;
    }

    public String getIdentityValue() {
        return identityValue;
    }

    public void setIdentityValue(String identityValue) {
        this.identityValue = identityValue;
    }

    public String getOriginalIdentityValue() {
        return originalIdentityValue;
    }

    public void setOriginalIdentityValue(String originalIdentityValue) {
        this.originalIdentityValue = originalIdentityValue;
    }

    public List<StringConnectorAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<StringConnectorAttribute> attributes) {
        this.attributes = attributes;
    }

    public ConnectorObjectMetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(ConnectorObjectMetaData metaData) {
        this.metaData = metaData;
    }
}
