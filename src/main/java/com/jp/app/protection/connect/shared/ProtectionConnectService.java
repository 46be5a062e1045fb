/*
 * Remote entry point that takes a batch of entities, optional params, and action and entity type
 * strings such as action_add and entity_customer.
 */
package com.jp.app.protection.connect.shared;

import java.util.List;
import java.util.Map;

import javax.ejb.Remote;

@SuppressWarnings("rawtypes")
@Remote
public interface ProtectionConnectService {

    public void processRequest(List aEntities, Map aParams, String anActionType, String anEntityType);

}
