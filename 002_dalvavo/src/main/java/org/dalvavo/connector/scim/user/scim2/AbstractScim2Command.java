/*
 * Provides the SCIM 2 lookups and mappings that the user commands share. Each find method rebuilds
 * the scimService field from the connector object's metadata, searches the Users or Groups
 * endpoint, and wraps BadRequestException in a ConnectorException with OTHER_ERROR; any other
 * ScimException passes to the caller. resumeSuspendUser uses whatever client the last find call
 * stored, so a lookup must run first on the same instance. The two fill methods turn a fetched
 * user or group into a UserConnectorObject that holds only the requested attribute names.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.unboundid.scim2.client.ScimService;
import com.unboundid.scim2.common.GenericScimResource;
import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.filters.Filter;
import com.unboundid.scim2.common.messages.ListResponse;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.Photo;
import com.unboundid.scim2.common.types.UserResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.api.connector.model.StringOperationalConnectorValue;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.base.AttributeOperationEnum;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.scim.base.AbstractScim;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.Scim2ClientFactory;
import org.dalvavo.connector.scim.model.GroupResource;
import org.dalvavo.connector.scim.model.Member;
import org.dalvavo.constants.ProvisionConnectorConstant;

public abstract class AbstractScim2Command extends AbstractScim {

    /**
     * The client all methods share. Each find method overwrites it, and resumeSuspendUser reads it
     * without setting it, so its value always comes from the most recent lookup.
     */
    protected ScimService scimService;

    public static final Log log = LogFactory.getLog(AbstractScim2Command.class);

    /**
     * Used as the filter attribute for user searches when the metadata gives no key field.
     */
    private static final String DEFAULT_USER_FILTER = "userName";
    /**
     * Group searches always match on this attribute; unlike users, there is no metadata override.
     */
    private static final String DEFAULT_GROUP_FILTER = "displayName";

    protected static final String CUSTOM_FIELD_PREFIX = "__c_";

    /**
     * Each subclass carries out one operation on the user that the object describes. Any failure
     * must reach the caller as a ConnectorException.
     */
    public abstract void execute(UserConnectorObject userConnectorObject) throws ConnectorException;

    /**
     * Builds an equality filter on the key field. The value is the original identity value when it
     * is non-empty, otherwise the identity value. For example, with no key field set and an
     * original identity value of "u1", the filter is userName eq "u1". Returns null when nothing
     * matches.
     */
    protected UserResource findUser(UserConnectorObject connectorObject) throws ConnectorException, ScimException {
        try {
            scimService = Scim2ClientFactory.getInstance(connectorObject.getMetaData());
            String keyField = ConnectorObjectUtils.readMetadataAttributeValue(connectorObject.getMetaData(), ProvisionConnectorConstant.KEY_FIELD);
            if (StringUtils.isEmpty(keyField)) {
                keyField = DEFAULT_USER_FILTER;
            }
            ListResponse<UserResource> result = scimService.searchRequest(ScimResourceType.USERS.getName())
                    .filter(Filter.eq(keyField, StringUtils.isNotEmpty(connectorObject.getOriginalIdentityValue()) ? connectorObject.getOriginalIdentityValue() : connectorObject.getIdentityValue()).toString())
                    .invoke(UserResource.class);

            // Only the first resource is returned. If the key field is not unique on the server,
            // any further matches are ignored.
            return result != null && CollectionUtils.isNotEmpty(result.getResources()) ? result.getResources().get(0) : null;
        } catch (BadRequestException ex) {
            throw new ConnectorException(ConnectorErrorCode.OTHER_ERROR, ex);
        }
    }

    /**
     * Fetches one page of users with no filter. startIndex and count go straight into SCIM paging,
     * where startIndex counts from 1. The response is returned as it is, without a null check.
     */
    protected ListResponse<UserResource> findUsers(UserConnectorObject connectorObject, int startIndex, int count) throws ScimException, ConnectorException {
        try {
            scimService = Scim2ClientFactory.getInstance(connectorObject.getMetaData());

            return scimService.searchRequest(ScimResourceType.USERS.getName())
                    .page(startIndex, count)
                    .invoke(UserResource.class);
        } catch (BadRequestException ex) {
            throw new ConnectorException(ConnectorErrorCode.OTHER_ERROR, ex);
        }
    }

    /**
     * Looks up a group by exact displayName. Returns the first match, or null when the response is
     * null or has no resources.
     */
    protected GroupResource findGroup(UserConnectorObject connectorObject, String groupName) throws ConnectorException, ScimException {
        try {
            scimService = Scim2ClientFactory.getInstance(connectorObject.getMetaData());

            ListResponse<GroupResource> result = scimService.searchRequest(ScimResourceType.GROUPS.getName())
                    .filter(Filter.eq(DEFAULT_GROUP_FILTER, groupName).toString())
                    .invoke(GroupResource.class);

            log.debug(String.format("Filter of searching for a group: %s, %s ", DEFAULT_GROUP_FILTER, groupName));
            log.debug("Result of searching for a group: " + result);

            // This guard must come before get(0), which would fail on an empty list.
            if (result == null || CollectionUtils.isEmpty(result.getResources())) {
                return null;
            }

            log.debug("Result of searching for a group: " + result.getResources());

            log.debug("returned value: " + result.getResources().get(0));

            return result.getResources().get(0);
        } catch (BadRequestException ex) {
            throw new ConnectorException(ConnectorErrorCode.OTHER_ERROR, ex);
        }
    }

    /**
     * Fetches one page of groups with no filter, using the same paging rules as findUsers.
     */
    protected ListResponse<GroupResource> findGroups(UserConnectorObject connectorObject, int startIndex, int count) throws ConnectorException, ScimException {
        try {
            scimService = Scim2ClientFactory.getInstance(connectorObject.getMetaData());

            return scimService.searchRequest(ScimResourceType.GROUPS.getName())
                    .page(startIndex, count)
                    .invoke(GroupResource.class);
        } catch (BadRequestException ex) {
            throw new ConnectorException(ConnectorErrorCode.OTHER_ERROR, ex);
        }
    }

    /**
     * Sends a modify request that replaces the user's active flag with the given value. It relies
     * on scimService having been set by an earlier find call on this instance. The returned
     * resource is discarded.
     */
    protected void resumeSuspendUser(UserResource userResource, boolean active) throws ScimException {
        scimService.modifyRequest(ScimResourceType.USERS.getName(), userResource.getId())
                    .replaceValue("active", active)
                    .invoke(GenericScimResource.class);
    }

    /**
     * Walks the requested names and adds an attribute for each name the switch knows; unknown
     * names add nothing. The identity name is always userName. Some cases pass null values on to
     * fillAttribute, while others add an attribute only when the source value exists.
     */
    protected UserConnectorObject fillFromUserResource(UserResource userResource, Set<String> attributeNames) {
        List<StringConnectorAttribute> attributes = new ArrayList<>();
        UserConnectorObject userConnectorObject = new UserConnectorObject();
        userConnectorObject.setIdentityName(userResource.getUserName());

        for (String name : attributeNames) {
            switch (name) {
                case "userName":
                    attributes.add(fillAttribute(name, userResource.getUserName()));
                    break;
                case "firstName":
                    // If the name object is null, null is passed as the value instead of being
                    // dereferenced. The same holds for middleName and lastName.
                    attributes.add(fillAttribute(name, userResource.getName() == null ? null : userResource.getName().getGivenName()));
                    break;
                case "middleName":
                    attributes.add(fillAttribute(name, userResource.getName() == null ? null : userResource.getName().getMiddleName()));
                    break;
                case "lastName":
                    attributes.add(fillAttribute(name, userResource.getName() == null ? null : userResource.getName().getFamilyName()));
                    break;
                case "displayName":
                    attributes.add(fillAttribute(name, userResource.getDisplayName()));
                    break;
                case "title":
                    attributes.add(fillAttribute(name, userResource.getTitle()));
                    break;
                case "email":
                    if (CollectionUtils.isNotEmpty(userResource.getEmails())) {
                        // Only an email flagged primary is used. If the user has emails but none
                        // is primary, no email attribute is added.
                        Optional<Email> email = userResource.getEmails().stream().filter(e -> Boolean.TRUE.equals(e.getPrimary())).findFirst();
                        if (email.isPresent()) {
                            attributes.add(fillAttribute(name, email.get().getValue()));
                        }
                    }
                    break;
                // The "address" name expands into five attributes taken from the primary address:
                // country, streetAddress, city from locality, postalCode, and state from region.
                case "address":
                    if (CollectionUtils.isNotEmpty(userResource.getAddresses())) {
                        Optional<Address> address = userResource.getAddresses().stream().filter(a -> Boolean.TRUE.equals(a.getPrimary())).findFirst();
                        if (address.isPresent()) {
                            Address addr = address.get();
                            attributes.add(fillAttribute("country", addr.getCountry()));
                            attributes.add(fillAttribute("streetAddress", addr.getStreetAddress()));
                            attributes.add(fillAttribute("city", addr.getLocality()));
                            attributes.add(fillAttribute("postalCode", addr.getPostalCode()));
                            attributes.add(fillAttribute("state", addr.getRegion()));
                        }
                    }
                    break;
                case "phoneNumber":
                    if (CollectionUtils.isNotEmpty(userResource.getPhoneNumbers())) {
                        Optional<PhoneNumber> phoneNumber = userResource.getPhoneNumbers().stream().filter(p -> Boolean.TRUE.equals(p.getPrimary())).findFirst();
                        if (phoneNumber.isPresent()) {
                            attributes.add(fillAttribute(name, phoneNumber.get().getValue()));
                        }
                    }
                    break;
                // Produces one multi-valued attribute holding each group's display value, all
                // marked NO_CHANGE because they are read, not modified.
                case "groups":
                    if (CollectionUtils.isNotEmpty(userResource.getGroups())) {
                        StringConnectorAttribute attribute = new StringConnectorAttribute(name);
                        userResource.getGroups().forEach(g -> {
                            attribute.addValue(new StringOperationalConnectorValue(g.getDisplay(), AttributeOperationEnum.NO_CHANGE));
                        });
                        attributes.add(attribute);
                    }
                    break;
                case "userType":
                    attributes.add(fillAttribute(name, userResource.getUserType()));
                    break;
                case "active":
                    if(userResource.getActive() != null ) {
                        attributes.add(fillAttribute(name, userResource.getActive().toString()));
                    }
                    break;
                case "created":
                    // Both meta and its created value must be non-null; the date is formatted by
                    // getFormatInstance from the parent class.
                    if (userResource.getMeta() != null && userResource.getMeta().getCreated() != null) {
                        attributes.add(fillAttribute(name, getFormatInstance().format(userResource.getMeta().getCreated())));
                    }
                    break;
                case "location":
                    if (userResource.getMeta() != null && userResource.getMeta().getLocation() != null) {
                        attributes.add(fillAttribute(name, userResource.getMeta().getLocation().toString()));
                    }
                    break;
                case "externalId":
                    attributes.add(fillAttribute(name, userResource.getExternalId()));
                    break;
                case "nickName":
                    attributes.add(fillAttribute(name, userResource.getNickName()));
                    break;
                case "profileUrl":
                    if (userResource.getProfileUrl() != null) {
                        attributes.add(fillAttribute(name, userResource.getProfileUrl().toString()));
                    }
                    break;
                // Prefers the primary photo and falls back to the first photo whose type is
                // "photo". String.valueOf turns a null value into the text "null".
                case "photo":
                    if (CollectionUtils.isNotEmpty(userResource.getPhotos())) {
                        Optional<Photo> photo = userResource.getPhotos().stream()
                                .filter(p -> Boolean.TRUE.equals(p.getPrimary()))
                                .findFirst();
                        if(photo.isEmpty()) {
                            photo = userResource.getPhotos().stream()
                                    .filter(ph -> "photo".equals(ph.getType()))
                                    .findFirst();
                        }
                        if (photo.isPresent()) {
                            attributes.add(fillAttribute(name, String.valueOf(photo.get().getValue())));
                        }
                    }
                    break;
                case "timezone":
                    // The attribute is skipped for a null or empty timezone, not added empty.
                    if(StringUtils.isNotEmpty(userResource.getTimezone())) {
                        attributes.add(fillAttribute(name, userResource.getTimezone()));
                    }
                    break;
            }
        }
        userConnectorObject.setAttributes(attributes);
        return userConnectorObject;
    }


    /**
     * The identity name and the "name" attribute both come from displayName. Members become one
     * attribute of display values joined with ";", for example displays "a" and "b" give "a;b". A
     * null or empty name set gives an empty attribute list.
     */
    protected UserConnectorObject fillFromGroupResource(GroupResource groupResource, Set<String> attributeNames) {
        List<StringConnectorAttribute> attributes = new ArrayList<>();
        UserConnectorObject userConnectorObject = new UserConnectorObject();
        userConnectorObject.setIdentityName(groupResource.getDisplayName());

        if(CollectionUtils.isNotEmpty(attributeNames)) {
            for (String name : attributeNames) {
                switch (name) {
                    case "name":
                        attributes.add(fillAttribute(name, groupResource.getDisplayName()));
                        break;
                    case "members":
                        if (CollectionUtils.isNotEmpty(groupResource.getMembers())) {
                            attributes.add(fillAttribute(name, groupResource.getMembers().stream().map(Member::getDisplay).collect(Collectors.joining(";"))));
                        }
                        break;

                }
            }
        }

        userConnectorObject.setAttributes(attributes);
        return userConnectorObject;
    }

}
