/*
 * Stateless EJB exposing the service remotely and locally; it passes each request to the shared
 * manager, and its lifecycle callbacks tell the manager when a bean instance appears or goes,
 * which starts and stops the config file watcher.
 */
package com.jp.app.protection.connect.server;

import com.jp.app.protection.connect.shared.ProtectionConnectService;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.Stateless;

@SuppressWarnings({ "rawtypes" })
@Stateless(mappedName = "ProtectionConnectService")
public class ProtectionConnectServiceBean implements ProtectionConnectService, ProtectionConnectServiceLocal {

    // ===============================================================================
    // Constructor
    // ===============================================================================
    public ProtectionConnectServiceBean() {
        super();
    }

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    @PostConstruct
    public void initBean() {
        ProtectionConnectManager.getInstance().onMessageBeanCreated();
    }

    @PreDestroy
    public void destroyBean() {
        ProtectionConnectManager.getInstance().onMessageBeanDestroyed();
    }

    // Only queues the entities and returns; delivery happens later on the manager's thread, and
    // any error here is logged, not thrown to the caller.
    public void processRequest(List aEntities, Map aParams, String anActionType, String anEntityType) {
        try {
            ProtectionConnectManager.getInstance().addMessage(aEntities, aParams, anActionType, anEntityType);
        } catch (Throwable t) {
            ProtectionConnectManager.getInstance().logError(t);
        }
    }

}
