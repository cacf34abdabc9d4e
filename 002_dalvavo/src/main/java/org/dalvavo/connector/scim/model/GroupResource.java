/*
 * A SCIM 2.0 Group. The @Schema id names the core Group schema, and displayName and members join
 * the fields of BaseScimResource in the JSON; members stays null when absent.
 */
package org.dalvavo.connector.scim.model;

import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.annotations.Schema;

import java.util.List;

/**
 * The SCIM 2.0 Group resource, read and written with scim2-sdk-client.
 */
@Schema(id = "urn:ietf:params:scim:schemas:core:2.0:Group", name = "Group", description = "Group")
public class GroupResource extends BaseScimResource {
    private String displayName;
    private List<Member> members;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }
}
