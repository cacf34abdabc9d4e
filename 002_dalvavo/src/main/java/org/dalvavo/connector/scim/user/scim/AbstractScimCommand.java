/*
 * Base for the SCIM user commands: it looks users and groups up on a SCIM server and converts
 * between the connector's user object and SCIM resources. Each lookup or write first sets the
 * shared scimService field from ScimClientFactory, using the metadata of the object passed in, and
 * then queries, updates or deletes through the user or group endpoint. Subclasses implement
 * execute, usually by calling findUser first and then acting on the resource it returns.
 * extensibleUserToScim builds the outgoing user for updates, and the two fillFrom methods map
 * server resources back into connector attributes.
 */
package org.dalvavo.connector.scim.user.scim;

import com.unboundid.scim.data.Address;
import com.unboundid.scim.data.Entry;
import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.Name;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.schema.CoreSchema;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.AbstractScim;
import org.dalvavo.connector.scim.factory.ScimClientFactory;
import org.dalvavo.constants.ProvisionConnectorConstant;

/**
 * Subclasses get the lookup, paging and mapping helpers here and add only the operation itself in
 * execute.
 */
public abstract class AbstractScimCommand extends AbstractScim {

    public static final Log log = LogFactory.getLog(AbstractScimCommand.class);

    /**
     * Package-visible and reassigned at the start of every server call here and in subclasses, so
     * it always holds the client for the most recently used metadata rather than a fixed one.
     */
    SCIMService scimService;
    private static final String DEFAULT_USER_FILTER = "userName";
    private static final String DEFAULT_GROUP_FILTER = "displayName";

    /**
     * Runs one operation for the given user object; failures are reported as ConnectorException.
     */
    public abstract void execute(UserConnectorObject userConnectorObject) throws ConnectorException;

    // Escapes a value for use inside a quoted SCIM filter string
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    protected UserResource findUser(UserConnectorObject connectorObject) throws ConnectorException {
        try {
            scimService = ScimClientFactory.getInstance(connectorObject.getMetaData());
            SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
            // The attribute to match on comes from the KEY_FIELD metadata entry and falls back to
            // userName when that entry is empty.
            String keyField = ConnectorObjectUtils.readMetadataAttributeValue(connectorObject.getMetaData(), ProvisionConnectorConstant.KEY_FIELD);
            if (StringUtils.isEmpty(keyField)) {
                keyField = DEFAULT_USER_FILTER;
            }
            // The original identity value wins when present, so a user whose identity value is
            // being changed is still found under the name the server holds.
            String userName = (!StringUtils.isEmpty(connectorObject.getOriginalIdentityValue())) ?
                    connectorObject.getOriginalIdentityValue() : connectorObject.getIdentityValue();
            // Builds an equality filter such as userName eq "jdoe". When several users match, only
            // the first one the iterator returns is used.
            Resources<UserResource> resources = endpoint.query(keyField + " eq \"" + escapeFilterValue(userName) + "\"");
            // A page size of zero is taken to mean no match, and the caller receives null instead
            // of an exception.
            if (resources.getItemsPerPage() == 0) {
                return null;
            }
            return resources.iterator().next();
        } catch (SCIMException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Error on search user!"));
        }
    }

    /**
     * Pages through all users with no filter and no attribute selection. startIndex and count go
     * straight into PageParameters without any checks here.
     */
    protected Resources<UserResource> findUsers(UserConnectorObject connectorObject, int startIndex , int count) throws ConnectorException {
        try {
            scimService = ScimClientFactory.getInstance(connectorObject.getMetaData());
            SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
            PageParameters pageParameters = new PageParameters(startIndex, count);
            return endpoint.query(null, null, pageParameters);

        } catch (SCIMException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Error on search user!"));
        }
    }

    /**
     * Mirrors findUsers for groups and uses the same error code with a group-specific message.
     */
    protected Resources<GroupResource> findGroups(UserConnectorObject connectorObject, int startIndex , int count) throws ConnectorException {

        try {

            scimService = ScimClientFactory.getInstance(connectorObject.getMetaData());
            SCIMEndpoint<GroupResource> endpoint = scimService.getGroupEndpoint();
            PageParameters pageParameters = new PageParameters(startIndex, count);
            return endpoint.query(null, null, pageParameters);
        } catch (SCIMException ex) {
            log.error(ex);
            throw new ConnectorException(ConnectorErrorCode.INVALID_CONFIGURATION, new Exception("Error on search groups!"));
        }
    }

    /**
     * The flag is set on the fetched resource before conversion, because extensibleUserToScim
     * copies isActive from that resource. Setting it afterwards would have no effect on the
     * update. The SCIMException is passed to the caller, which maps it to an operation-specific
     * error.
     */
    protected void resumeSuspendUser(UserConnectorObject connectorObject, UserResource userResource, boolean active) throws SCIMException {
        scimService = ScimClientFactory.getInstance(connectorObject.getMetaData());
        SCIMEndpoint<UserResource> endpoint = scimService.getUserEndpoint();
        userResource.setActive(active);
        // A null password means no password field is sent with the status change.
        endpoint.update(extensibleUserToScim(connectorObject, userResource, null));
    }

    /**
     * Builds a new resource rather than editing the fetched one. Fields copied from userResource
     * are kept unless the connector attributes below override them. With no existing resource, the
     * lists start empty and the user starts active.
     */
    public UserResource extensibleUserToScim(UserConnectorObject userConnectorObject, UserResource userResource, String password) {

        UserResource newUser = new UserResource(CoreSchema.USER_DESCRIPTOR);

        if (userResource == null) {
            newUser.setEmails(Collections.EMPTY_LIST);
            newUser.setPhoneNumbers(Collections.EMPTY_LIST);
            newUser.setAddresses(Collections.EMPTY_LIST);
            newUser.setActive(true);
        } else {
            // Keeping the id and meta of the fetched resource lets the endpoint address the
            // existing user on update.
            newUser.setId(userResource.getId());
            newUser.setName(userResource.getName());
            newUser.setEmails(userResource.getEmails());
            newUser.setPhoneNumbers(userResource.getPhoneNumbers());
            newUser.setAddresses(userResource.getAddresses());
            newUser.setExternalId(userResource.getExternalId());
            newUser.setActive(userResource.isActive());
            newUser.setTimeZone(userResource.getTimeZone());
            newUser.setDisplayName(userResource.getDisplayName());
            newUser.setProfileUrl(userResource.getProfileUrl());
            newUser.setNickName(userResource.getNickName());
            newUser.setTitle(userResource.getTitle());
            newUser.setMeta(userResource.getMeta());
            newUser.setPhotos(userResource.getPhotos());
            newUser.setGroups(userResource.getGroups());
            newUser.setRoles(userResource.getRoles());
        }

        // The user name always comes from the current identity value, so an update can rename the
        // user.
        newUser.setUserName(userConnectorObject.getIdentityValue());
        String firstName = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "firstName");
        String lastName = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "lastName");
        // Replaces the copied name in every case. Only the given and family names are filled from
        // firstName and lastName, so any other name parts on the server are dropped.
        newUser.setName(new Name(null, lastName, null, firstName, null, null));
        // Each case reads its value again by name through AttributeUtil rather than from the loop
        // variable. Attribute names without a case are ignored here.
        for (StringConnectorAttribute attribute: userConnectorObject.getAttributes() ) {
            String attrName = attribute.getName();
            switch (attrName) {
                case "email":
                    String mail = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName);
                    if (!StringUtils.isEmpty(mail)) {
                        // With no emails yet, one primary work email is created. Otherwise the
                        // first primary entry gets the new value and becomes the only email. If no
                        // entry is primary, the list stays as copied.
                        if (CollectionUtils.isEmpty(newUser.getEmails())) {
                            newUser.setEmails(Arrays.asList(new Entry<>(mail, "work", true)));
                        } else {
                            Optional<Entry<String>> entry = newUser.getEmails().stream().filter(e -> e.isPrimary()).findFirst();
                            if (entry.isPresent()) {
                                Entry<String> email = entry.get();
                                email.setValue(mail);
                                newUser.setEmails(Arrays.asList(email));
                            }                            
                        }
                    }
                    break;
                case "title":
                    newUser.setTitle(AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName));
                    break;
                case "nickName":
                    newUser.setNickName(AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName));
                    break;
                case "phone":
                    String phone = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName);
                    // Follows the same rule as email, but the value is not checked for emptiness
                    // first, so an empty phone attribute still creates or overwrites the primary
                    // entry.
                    if (CollectionUtils.isEmpty(newUser.getPhoneNumbers())) {
                        newUser.setPhoneNumbers(Arrays.asList(new Entry<>(phone, "work", true)));
                    } else {
                        Optional<Entry<String>> entry = newUser.getPhoneNumbers().stream().filter(e -> e.isPrimary()).findFirst();
                        if (entry.isPresent()) {
                            Entry<String> phoneNumber = entry.get();
                            phoneNumber.setValue(phone);
                            newUser.setPhoneNumbers(Arrays.asList(phoneNumber));
                        }
                    }
                    break;
            }
        }
        String country = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "country");
        String city = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "city");
        String streetAddress = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "streetAddress");
        String region = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "region");
        String postalCode = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "postalCode");

        // The address list is replaced only when at least one of the five parts is non-empty. It
        // then holds a single primary work address built from those parts, and any missing part is
        // passed on as it stands.
        if(!StringUtils.isEmpty(country) || !StringUtils.isEmpty(city) || !StringUtils.isEmpty(streetAddress) ||
                !StringUtils.isEmpty(region) || !StringUtils.isEmpty(postalCode)) {
            newUser.setAddresses(Arrays.asList(new Address(null, streetAddress, city, region,  postalCode, country, "work", true)));
        }

        // An empty or null password leaves the password unset, so ordinary updates do not send
        // one.
        if (!StringUtils.isEmpty(password)) {
            newUser.setPassword(password);
        }
        return newUser;
    }

    /**
     * The identity name is always the SCIM userName. Only the requested attribute names produce
     * attributes, in the set's iteration order, and unknown names are skipped. A null or empty set
     * yields an empty attribute list.
     */
    protected UserConnectorObject fillFromUserResource(UserResource userResource, Set<String> attributeNames) {
        List<StringConnectorAttribute> attributes = new ArrayList<>();
        UserConnectorObject userConnectorObject = new UserConnectorObject();
        userConnectorObject.setIdentityName(userResource.getUserName());
        if (CollectionUtils.isNotEmpty(attributeNames)) {
            for (String name: attributeNames) {
                switch (name) {
                    case "userName":
                        attributes.add(fillAttribute(name, userResource.getUserName()));
                        break;
                    case "firstName":
                        // A missing Name object produces an attribute with a null value rather
                        // than skipping it. The same holds for middleName and lastName.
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
                        // Only the first primary email is returned. A user whose emails have no
                        // primary entry gets no email attribute.
                        if (CollectionUtils.isNotEmpty(userResource.getEmails())) {
                            Optional<Entry<String>> email =
                                    userResource.getEmails().stream().filter(e -> e.isPrimary()).findFirst();
                            if (email.isPresent()) {
                                attributes.add(fillAttribute(name, email.get().getValue()));
                            }
                        }
                        break;
                    // The single requested name address expands into five attributes. The region
                    // is reported under state, not region, which differs from the name that
                    // extensibleUserToScim reads.
                    case "address":
                        if (CollectionUtils.isNotEmpty(userResource.getAddresses())) {
                            Optional<Address> address =
                                    userResource.getAddresses().stream().filter(addr -> addr.isPrimary()).findFirst();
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
                            Optional<Entry<String>> phoneNumber =
                                    userResource.getPhoneNumbers().stream().filter(ph -> ph.isPrimary()).findFirst();
                            if (phoneNumber.isPresent()) {
                                attributes.add(fillAttribute(name, phoneNumber.get().getValue()));
                            }
                        }
                        break;
                    // Produces one multi-valued attribute with each group's display value marked
                    // NO_CHANGE, so reading groups does not itself signal a membership change.
                    case "groups":
                        if (CollectionUtils.isNotEmpty(userResource.getGroups())) {
                            StringConnectorAttribute attribute = new StringConnectorAttribute(name);
                            userResource.getGroups().forEach( g -> {
                                attribute.addValue(new StringOperationalConnectorValue(g.getDisplay(), AttributeOperationEnum.NO_CHANGE));
                            });
                            attributes.add(attribute);
                        }
                        break;
                    case "userType":
                        attributes.add(fillAttribute(name, userResource.getUserType()));
                        break;
                    case "active":
                        if (userResource.isActive() != null) {
                            attributes.add(fillAttribute(name, userResource.isActive().toString()));
                        }
                        break;
                    case "created":
                        if (userResource.getMeta() != null && userResource.getMeta().getCreated() != null) {
                            // The creation timestamp is turned into text by the formatter that
                            // getFormatInstance returns.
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
                        if (StringUtils.isNotEmpty(userResource.getProfileUrl())) {
                            attributes.add(fillAttribute(name, userResource.getProfileUrl()));
                        }
                        break;
                    case "photo":
                        if (CollectionUtils.isNotEmpty(userResource.getPhotos())) {
                            // The first photo whose type is exactly photo is used. Photos of other
                            // types are ignored.
                            Optional<Entry<String>> photo =
                                    userResource.getPhotos().stream().filter(ph -> "photo".equals(ph.getType())).findFirst();
                            if (photo.isPresent()) {
                                attributes.add(fillAttribute(name, photo.get().getValue()));
                            }
                        }
                        break;
                    case "timezone":
                        if (StringUtils.isNotEmpty(userResource.getTimeZone())) {
                            attributes.add(fillAttribute(name, userResource.getTimeZone()));
                        }
                        break;
                }
            }
        }

        userConnectorObject.setAttributes(attributes);
        return userConnectorObject;
    }

    /**
     * Reuses UserConnectorObject to carry a group, with its display name as the identity name.
     * Only name and members are mapped, and other requested names are skipped.
     */
    protected UserConnectorObject fillFromGroupResource(GroupResource groupResource, Set<String> attributeNames) {
        List<StringConnectorAttribute> attributes = new ArrayList<>();
        UserConnectorObject userConnectorObject = new UserConnectorObject();
        userConnectorObject.setIdentityName(groupResource.getDisplayName());
        if (CollectionUtils.isNotEmpty(attributeNames)) {
            for (String name: attributeNames) {
                switch (name) {
                    case "name":
                        attributes.add(fillAttribute(name, groupResource.getDisplayName()));
                        break;
                    case "members":
                        if (CollectionUtils.isNotEmpty(groupResource.getMembers())) {
                            // Member display values are joined with semicolons. For example,
                            // members a and b become a;b.
                            attributes.add(fillAttribute(name, groupResource.getMembers().stream()
                                    .map(Entry::getDisplay).collect(Collectors.joining(";"))));
                        }
                        break;
                }
            }
        }
        userConnectorObject.setAttributes(attributes);
        return userConnectorObject;
    }

    /**
     * Matches displayName exactly. Returns null when nothing matches; a failed query is logged and
     * thrown.
     */
    protected GroupResource findGroup(UserConnectorObject connectorObject, String groupName) throws SCIMException {
        try {
            scimService = ScimClientFactory.getInstance(connectorObject.getMetaData());
            SCIMEndpoint<GroupResource> endpoint = scimService.getGroupEndpoint();
            // Always matches on displayName, whatever KEY_FIELD says. A group called Sales, for
            // instance, gives displayName eq "Sales".
            Resources<GroupResource> resources = endpoint.query(DEFAULT_GROUP_FILTER + " eq \"" + escapeFilterValue(groupName) + "\"");
            if (resources.getItemsPerPage() == 0) {
                return null;
            }
            return resources.iterator().next();
        } catch (SCIMException ex) {
            log.error(ex);
            // Unlike the user lookups, the original SCIMException is rethrown unchanged after
            // logging.
            throw ex;
        }
    }
}
