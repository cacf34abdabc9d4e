/*
 * Creates or updates one user on a SCIM 2 service, then adjusts which groups list that user as a
 * member. execute looks the user up: a miss leads to doAdd, which builds a fresh resource, and a
 * hit leads to doUpdate, which merges connector attributes into the fetched resource and replaces
 * it. extensibleUserToScim does the attribute mapping for both paths. Group changes come from
 * values of the attribute named like the groups resource type, tagged ADD or DELETE, and are
 * applied by rewriting and replacing each whole group resource. Every remote step first resets the
 * inherited scimService field from the object's metadata.
 */
package org.dalvavo.connector.scim.user.scim2;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.types.Address;
import com.unboundid.scim2.common.types.Email;
import com.unboundid.scim2.common.types.Group;
import com.unboundid.scim2.common.types.Name;
import com.unboundid.scim2.common.types.PhoneNumber;
import com.unboundid.scim2.common.types.UserResource;
import com.unboundid.scim2.common.utils.ScimJsonNodeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.dalvavo.api.connector.helper.ConnectorObjectUtils;
import org.dalvavo.api.connector.model.OperationalConnectorValue;
import org.dalvavo.api.connector.model.StringConnectorAttribute;
import org.dalvavo.api.connector.model.UserConnectorObject;
import org.dalvavo.base.AttributeOperationEnum;
import org.dalvavo.connector.core.base.exception.ConnectorErrorCode;
import org.dalvavo.connector.core.base.exception.ConnectorException;
import org.dalvavo.connector.core.base.utils.AttributeUtil;
import org.dalvavo.connector.scim.base.ScimResourceType;
import org.dalvavo.connector.scim.factory.Scim2ClientFactory;
import org.dalvavo.connector.scim.model.GroupResource;
import org.dalvavo.connector.scim.model.Member;
import org.dalvavo.constants.ProvisionConnectorConstant;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class SaveUserScim2 extends AbstractScim2Command {

	@Override
	public void execute(UserConnectorObject userConnectorObject) throws ConnectorException {
		UserResource userResource = null;
		try {
			userResource = extensibleUserToScim(userConnectorObject, null);
			userResource = findUser(userConnectorObject);
		} catch (ScimException e) {
			throw new ConnectorException(ConnectorErrorCode.SEARCH_USER_FAILED, e);
		}
		// A null lookup result means the user is absent and is created. Otherwise the fetched
		// resource becomes the base for the update, so server values not mapped here are kept.
		if (userResource == null) {
			try {
				doAdd(userConnectorObject);
			} catch (ScimException ex) {
				log.error(ex);
				// The create failure is logged, and the new exception carries only a fixed
				// message, while the update path below keeps the ScimException as its cause.
				throw new ConnectorException(ConnectorErrorCode.SAVE_OPERATION_ERROR, new Exception("Cannot create user!"));
			}
		} else {
			try {
				doUpdate(userConnectorObject, userResource);
			} catch (ScimException ex) {
				throw new ConnectorException(ConnectorErrorCode.SAVE_OPERATION_ERROR, new Exception(ex));
			}
		}
	}

	private void doAdd(UserConnectorObject userConnectorObject) throws ScimException, ConnectorException {
		this.scimService = Scim2ClientFactory.getInstance(userConnectorObject.getMetaData());
		UserResource userResource = extensibleUserToScim(userConnectorObject, null);
		// The password is sent only on create, as in the SCIM 1.1 save.
		userResource.setPassword(AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "password"));
		// The resource returned by the service, not the one sent, is passed on, because member
		// entries need the id and meta location the server assigned.
		userResource = scimService.create(ScimResourceType.USERS.getName(), userResource);
		log.debug("Created user:" + userResource);
		addGroups(userConnectorObject, userResource);
	}

	private void doUpdate(UserConnectorObject userConnectorObject, UserResource userResource) throws ScimException, ConnectorException {
		this.scimService = Scim2ClientFactory.getInstance(userConnectorObject.getMetaData());
		UserResource user = extensibleUserToScim(userConnectorObject, userResource);
		// Group changes use the locally merged resource, whose id and groups list come from the
		// fetched user, and run only after the replace has succeeded.
		scimService.replace(user);
		addGroups(userConnectorObject, user);
		removeGroups(userConnectorObject, user);
	}

	/**
	 * With a null resource it starts a new active user with an empty Name. With an existing one it
	 * clears the created and lastModified meta times so they are not sent back on replace.
	 */
	private UserResource extensibleUserToScim(UserConnectorObject userConnectorObject, UserResource userResource) throws ScimException {
		if (userResource == null) {
			userResource = new UserResource();
			userResource.setName(new Name());
			userResource.setActive(true);
		} else {
			userResource.getMeta().setCreated(null);
			userResource.getMeta().setLastModified(null);
		}

		// This guarantees at least one email entry, so the get(0) below cannot fail. A new user
		// keeps this valueless work entry when no email attribute is given.
		if (CollectionUtils.isEmpty(userResource.getEmails())) {
			userResource.setEmails(Collections.singletonList(new Email().setType("work").setPrimary(true)));
		}

		userResource.setUserName(userConnectorObject.getIdentityValue());
		String firstName = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "firstName");
		String lastName = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "lastName");
		// Given and family names are overwritten only by non-empty values, so an empty attribute
		// leaves the stored name part unchanged.
		Name name = userResource.getName() == null ? new Name() : userResource.getName();
		if (!StringUtils.isEmpty(firstName)) {
			name.setGivenName(firstName);
		}
		if (!StringUtils.isEmpty(lastName)) {
			name.setFamilyName(lastName);
		}
		userResource.setName(name);

		String mail = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "email");
		Email email = userResource.getEmails().get(0);

		// A non-empty mail collapses the email list to its first entry with the new value. For
		// example, two stored emails become one. An empty mail leaves the list as it is.
		if (!StringUtils.isEmpty(mail)) {
			email.setValue(mail);
			userResource.setEmails(Collections.singletonList(email));
		}

		// Attributes are matched by exact name, and the value is re-read by name through
		// getAttrVal, so a duplicated attribute name is processed once per occurrence.
		for (StringConnectorAttribute attribute : userConnectorObject.getAttributes()) {
			String attrName = attribute.getName();
			switch (attrName) {
				case "title":
					userResource.setTitle(AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName));
					break;
				case "nickName":
					userResource.setNickName(AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName));
					break;
				case "phone":
					String phone = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), attrName);
					// Without stored phone numbers, a single primary work number is created.
					// Otherwise only the first primary number is updated and the list is cut down
					// to it. If no number is primary, the list is left unchanged.
					if (CollectionUtils.isEmpty(userResource.getPhoneNumbers())) {
						PhoneNumber phoneNumber = new PhoneNumber();
						phoneNumber.setPrimary(true);
						phoneNumber.setType("work");
						phoneNumber.setValue(phone);
						userResource.setPhoneNumbers(Collections.singletonList(phoneNumber));
					} else {
						Optional<PhoneNumber> entry = userResource.getPhoneNumbers().stream().filter(p -> Boolean.TRUE.equals(p.getPrimary())).findFirst();
						if (entry.isPresent()) {
							PhoneNumber phoneNumber = entry.get();
							phoneNumber.setValue(phone);
							userResource.setPhoneNumbers(Collections.singletonList(phoneNumber));
						}
					}
					break;
				default:
					break;
			}

		}

		// Comply to scim specification
		String country = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "country");
		String city = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "city");
		String streetAddress = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "streetAddress");
		String region = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "region");
		String postalCode = AttributeUtil.getAttrVal(userConnectorObject.getAttributes(), "postalCode");
		// An address is written only if at least one part is non-empty. It replaces all existing
		// addresses with a single primary entry, the one that a search reads back.
		if (!StringUtils.isEmpty(country) || !StringUtils.isEmpty(city) ||
				!StringUtils.isEmpty(streetAddress) || !StringUtils.isEmpty(region) || !StringUtils.isEmpty(postalCode)) {
			Address address = new Address();
			address.setCountry(country);
			address.setLocality(city);
			address.setStreetAddress(streetAddress);
			address.setRegion(region);
			address.setPostalCode(postalCode);
			address.setPrimary(true);
			userResource.setAddresses(Collections.singletonList(address));
		}

		if(CollectionUtils.isNotEmpty(userConnectorObject.getAttributes())) {
			String attributeNamesHandler = ConnectorObjectUtils.readMetadataAttributeValue(userConnectorObject.getMetaData(), ProvisionConnectorConstant.ATTRIBUTE_NAMES_HANDLER);
			// Only attributes whose names start with the inherited CUSTOM_FIELD_PREFIX become
			// extension values. Their path is the metadata handler value followed by the full
			// attribute name.
			List<StringConnectorAttribute> collectionOfCustomAttributes = userConnectorObject.getAttributes().stream().filter(it -> it.getName().startsWith(CUSTOM_FIELD_PREFIX)).collect(Collectors.toList());
			if(CollectionUtils.isNotEmpty(collectionOfCustomAttributes)) {
				for(StringConnectorAttribute stringConnectorAttribute: collectionOfCustomAttributes) {
					ArrayNode arrayNode = ScimJsonNodeFactory.instance.arrayNode();
					// Only the first value is sent, wrapped in a one-element array.
					arrayNode.add(stringConnectorAttribute.getValues().get(0).getValue());
					// An attribute with an empty values list would fail on the get(0) above before
					// reaching here.
					userResource.addExtensionValue(attributeNamesHandler + stringConnectorAttribute.getName(), arrayNode);
				}
			}
		}

		return userResource;
	}

	/**
	 * For each ADD group name, the group is fetched and a member entry built from the user's id,
	 * userName and meta location is appended. The whole group is then replaced. No check is made
	 * for an existing entry for the same user. A group that cannot be found is logged and skipped.
	 */
	private void addGroups(UserConnectorObject userConnectorObject, UserResource user) throws ConnectorException, ScimException {
		List<String> targetMembershipList = groupMembershipToScim(userConnectorObject, AttributeOperationEnum.ADD);

		log.debug("target group membership list: " + targetMembershipList);

		if (CollectionUtils.isNotEmpty(targetMembershipList)) {
			for (String groupName : targetMembershipList) {
				GroupResource group = findGroup(userConnectorObject, groupName);
				log.debug("Group found in target: " + group);
				if (group != null) {
					Member member = new Member();
					member.setValue(user.getId());
					member.setDisplay(user.getUserName());
					member.setRef(user.getMeta().getLocation());
					if (CollectionUtils.isEmpty(group.getMembers())) {
						group.setMembers(new ArrayList<>());
					}
					group.getMembers().add(member);
					updateGroup(userConnectorObject, group);
				} else {
					log.warn(String.format("Group %s wasn't found, and it can't be assigned to a user %s", groupName, userConnectorObject.getIdentityValue()));
				}
			}
		}
	}

	/**
	 * Runs only when the user resource lists groups. A DELETE name is acted on only if one of
	 * those groups has a matching display name, compared case-insensitively. Member entries whose
	 * value equals the user id are then filtered out and the group is replaced.
	 */
	private void removeGroups(UserConnectorObject userConnectorObject, UserResource user) throws ConnectorException, ScimException {
		if (CollectionUtils.isNotEmpty(user.getGroups())) {
			List<String> groupsToRemove = new ArrayList<String>();
			List<String> targetMembershipList = groupMembershipToScim(userConnectorObject, AttributeOperationEnum.DELETE);
			if (CollectionUtils.isNotEmpty(targetMembershipList)) {
				for (String groupName : targetMembershipList) {
					if (isMemberOf(user.getGroups(), groupName)) {
						groupsToRemove.add(groupName);
					}
				}

			}
			if (CollectionUtils.isNotEmpty(groupsToRemove)) {
				for (String groupName : groupsToRemove) {
					GroupResource group = findGroup(userConnectorObject, groupName);
					// A found group with no members is logged like a missing one and is not
					// replaced.
					if (group != null && CollectionUtils.isNotEmpty(group.getMembers())) {
						group.setMembers(group.getMembers().stream().filter(m -> !user.getId().equals(m.getValue())).collect(Collectors.toList()));
						updateGroup(userConnectorObject, group);
					} else {
						log.warn(String.format("Group %s wasn't found or user was not a member of it, and it can't be unassigned from a user %s", groupName, userConnectorObject.getIdentityValue()));
					}
				}
			}
		}
	}

	/**
	 * Reads the first attribute whose name equals the groups resource type name, ignoring case,
	 * and returns the values tagged with the given operation. For example, values A:ADD and
	 * B:DELETE give [A] for ADD. If the attribute is absent, the result is an empty list.
	 */
	private List<String> groupMembershipToScim(UserConnectorObject connectorObject, AttributeOperationEnum operationEnum) {
		Optional<StringConnectorAttribute> groupsAttributeOptional = connectorObject.getAttributes().stream()
				.filter(it -> ScimResourceType.GROUPS.getName().equalsIgnoreCase(it.getName()))
				.findFirst();
		return groupsAttributeOptional.map(stringConnectorAttribute -> stringConnectorAttribute.getValues().stream()
				.filter(it -> operationEnum.equals(it.getOperation()))
				.map(OperationalConnectorValue::getValue)
				.collect(Collectors.toList())).orElseGet(ArrayList::new);
	}
	
	protected boolean isMemberOf(List<Group> groups, String groupName) {
		for (Group group : groups) {
			// A group with a null display never matches, because equalsIgnoreCase returns false
			// for null.
			if (groupName.equalsIgnoreCase(group.getDisplay()))
				return true;
		}
		return false;
	}

	/**
	 * A ScimException here is only logged, so a failed group write does not fail the save, and the
	 * remaining groups are still processed.
	 */
	private void updateGroup(UserConnectorObject userConnectorObject, GroupResource group) throws ConnectorException {
		this.scimService = Scim2ClientFactory.getInstance(userConnectorObject.getMetaData());
		try {
			group.getMeta().setLastModified(null);
			group.getMeta().setCreated(null);
			scimService.replace(group);
		} catch (ScimException ex) {
			log.error(ex);
		}
	}

}
