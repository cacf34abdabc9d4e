/*
 * Creates a SCIM user when no matching user exists on the server, otherwise updates it, then syncs
 * group memberships. The user is built by extensibleUserToScim and sent to the user endpoint. Its
 * id is then written into or removed from the member lists of groups named by the "groups"
 * attribute's ADD or DELETE values. Each step reads a client from ScimClientFactory into the
 * inherited scimService field before using an endpoint. Group update failures are only logged,
 * while a failed user create or update becomes a ConnectorException.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.Entry;
import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.dalvavo.api.connector.model.OperationalConnectorValue;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.base.AttributeOperationEnum;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.ScimClientFactory;
import org.springframework.stereotype.Component;

@Component
public class SaveUserScim extends AbstractScimCommand {

    @Override
    public void execute(final UserConnectorObject userConnectorObject) throws ConnectorException {
        // A null result selects the create path, and any non-null resource is passed on so the
        // update is built from the server's current record.
        final UserResource user = findUser(userConnectorObject);
        if (user == null) {
            try {
                doAdd(userConnectorObject);
            } catch (SCIMException ex) {
                log.error(ex);
                // The SCIMException is only logged; the thrown ConnectorException carries a fixed
                // message, not the original cause.
                throw new ConnectorException(ConnectorErrorCode.SAVE_OPERATION_ERROR, new Exception("Cannot create user!"));
            }
        } else {
            try {
                doUpdate(userConnectorObject, user);
            } catch (SCIMException ex) {
                log.error(ex);
                throw new ConnectorException(ConnectorErrorCode.SAVE_OPERATION_ERROR, new Exception("Cannot update user!"));
            }
        }
    }

    private void doAdd(final UserConnectorObject userConnectorObject) throws SCIMException {
        scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
        SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
        // The password is read only on create; doUpdate passes null, so an update never sends a
        // password from this attribute.
        final String password = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "password");

        UserResource user = extensibleUserToScim(userConnectorObject, null, password);
        // Reassigned so addGroups sees the server's reply, which holds the id the server assigned;
        // the locally built resource has no such id to put in group member entries.
        user = endpoint.create(user, null);

        addGroups(userConnectorObject, user);
    }

    private void doUpdate(final UserConnectorObject userConnectorObject, final UserResource userResource) throws SCIMException {
        scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
        SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();

        UserResource user = extensibleUserToScim(userConnectorObject, userResource, null);
        // The server's reply is discarded, so group syncing uses the resource built from the found
        // user and keeps that user's id.
        endpoint.update(user);

        addGroups(userConnectorObject, user);
        // Additions run before removals, and each helper looks its groups up again, so a removal
        // works on the group as it is after any additions.
        deleteGroups(userConnectorObject, user);
    }

    /**
     * Appends the user to each group named by an ADD value and updates the group. A group that
     * doesn't exist or a failed group update is logged and the loop goes on, so the save still
     * succeeds.
     */
    private void addGroups(final UserConnectorObject userConnectorObject, final UserResource userResource) throws SCIMException {
        // Only the group names tagged ADD are used; an empty list skips the whole loop and no
        // client is fetched.
        final List<String> targetMembershipList = groupMembershipToScim(userConnectorObject, AttributeOperationEnum.ADD);
        if (CollectionUtils.isNotEmpty(targetMembershipList)) {
            scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
            final SCIMEndpoint<GroupResource> endpoint = scimService.getGroupEndpoint();
            for (String groupName : targetMembershipList) {
                final GroupResource group = findGroup(userConnectorObject, groupName);
                if (group == null) {
                    log.warn(String.format("Group %s wasn't found, and it can't be assigned to a user %s", groupName, userConnectorObject.getIdentityValue()));
                    continue;
                }
                // A group with no members reports null, so an empty list is put in place before
                // the user's entry is appended.
                if (group.getMembers() == null) {
                    group.setMembers(new ArrayList<>());
                }
                final Collection<Entry<String>> members = group.getMembers();
                // The entry's value is the user id, which is what isMemberOf and deleteGroups
                // later compare against.
                members.add(new Entry<>(userResource.getId(), null, false, userResource.getDisplayName()));
                group.setMembers(members);
                try {
                    endpoint.update(group);
                } catch (final SCIMException ex) {
                    log.error(ex);
                }
            }
        }
    }

    /**
     * Removes the user's entry from each group named by a DELETE value, but only when the user
     * resource lists at least one group. A missing group, an empty member list or a group without
     * the user is skipped with no update sent, and a failed group update is logged without
     * stopping the loop.
     */
    private void deleteGroups(final UserConnectorObject userConnectorObject, final UserResource userResource) throws SCIMException {
        if (CollectionUtils.isNotEmpty(userResource.getGroups())) {
            final List<String> targetMembershipList = groupMembershipToScim(userConnectorObject, AttributeOperationEnum.DELETE);
            if (CollectionUtils.isNotEmpty(targetMembershipList)) {
                scimService = ScimClientFactory.getInstance(userConnectorObject.getMetaData());
                final SCIMEndpoint<GroupResource> endpoint = scimService.getGroupEndpoint();
                for (String groupName : targetMembershipList) {
                    final GroupResource group = findGroup(userConnectorObject, groupName);
                    if (group != null && CollectionUtils.isNotEmpty(group.getMembers())) {
                        final Collection<Entry<String>> members = group.getMembers();
                        if (isMemberOf(members, userResource.getId())) {
                            // Every entry whose value equals the user id is dropped, so duplicate
                            // entries for the same user all go in one update.
                            group.setMembers(members.stream()
                                    .filter(e -> !userResource.getId().equals(e.getValue()))
                                    .collect(Collectors.toList())
                            );
                            try {
                                endpoint.update(group);
                            } catch (final SCIMException ex) {
                                log.error(ex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the first attribute whose name matches the groups resource name ignoring case, and
     * keeps the values whose operation equals the requested one. With values a(ADD) and b(DELETE),
     * asking for ADD yields [a]. With no such attribute or no values the result is a new empty
     * list, never null.
     */
    private List<String> groupMembershipToScim(final UserConnectorObject connectorObject, final AttributeOperationEnum operationEnum) {
        Optional<StringConnectorAttribute> groupsAttributeOptional = connectorObject.getAttributes().stream()
                .filter(it -> ScimResourceType.GROUPS.getName().equalsIgnoreCase(it.getName()))
                .findFirst();
        if (groupsAttributeOptional.isPresent()) {
            final StringConnectorAttribute attribute = groupsAttributeOptional.get();
            if (CollectionUtils.isNotEmpty(attribute.getValues())) {
                return attribute.getValues()
                        .stream()
                        .filter(it -> operationEnum.equals(it.getOperation()))
                        .map(OperationalConnectorValue::getValue)
                        .collect(Collectors.toList());
            }
        }
        return new ArrayList<>();
    }

    /**
     * Matches on the entry value only, the same comparison used to filter members in deleteGroups.
     */
    private boolean isMemberOf(final Collection<Entry<String>> members, final String userId) {
        final Optional<Entry<String>> optional = members.stream()
                .filter(e -> userId.equals(e.getValue()))
                .findFirst();
        return optional.isPresent();
    }
}
