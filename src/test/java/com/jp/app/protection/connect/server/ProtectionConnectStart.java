package com.jp.app.protection.connect.server;

import com.jp.app.protection.connect.shared.ProtectionConnectService;
import com.jp.app.protection.connect.shared.entity.JMSCustomer;
import com.jp.app.protection.connect.shared.entity.JMSLicense;
import com.jp.app.protection.connect.shared.entity.JMSLicenseAction;
import com.jp.app.protection.connect.shared.entity.JMSProduct;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

/**
 * Start: plays the host and the Protection! server. It deploys the service in OpenEJB embedded, sends one
 * processRequest made from its arguments, waits until the connectors have had it and closes the container.
 * Arguments: entity type, action type, then for license actions one ISO-8601 GMT time stamp each, for the
 * other types how many entities to send.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProtectionConnectStart {

    public static void main(String[] args) throws Exception {
        // At least entity type, action type and one value are needed.
        if (args.length < 3) {
            System.err.println("Usage: ProtectionConnectStart <entity type> <action type> <time stamp...|count>");
            System.exit(1);
        }
        List entities = new ArrayList();
        // Every argument from index 2 on adds entities: one license action per time stamp,
        // otherwise a count each. "2 3" sends 5, and 0 or a negative count sends none.
        for (int i = 2; i < args.length; i++) {
            if (args[0].equals("entity_license_action")) {
                JMSLicenseAction licenseAction = new JMSLicenseAction();
                licenseAction.setTimeStamp(Date.from(Instant.parse(args[i])));
                entities.add(licenseAction);
            } else {
                // A count that is not a number makes parseInt throw before any container starts.
                for (int count = Integer.parseInt(args[i]); count > 0; count--) {
                    // Any entity type other than customer or license sends products.
                    entities.add(args[0].equals("entity_customer") ? new JMSCustomer()
                            : args[0].equals("entity_license") ? new JMSLicense() : new JMSProduct());
                }
            }
        }
        EJBContainer container = EJBContainer.createEJBContainer();
        try {
            ProtectionConnectService service = (ProtectionConnectService) new InitialContext()
                    .lookup("ProtectionConnectService");
            service.processRequest(entities, null, args[1], args[0]);
            // the manager empties its queue as the connectors have each entity
            List queue = ProtectionConnectManager.getInstance().fMessageQueue;
            long end = System.currentTimeMillis() + 10000;
            while (!queue.isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            if (!queue.isEmpty()) {
                // Entities left over are only reported, not sent again.
                System.err.println(queue.size() + " entity(s) not delivered: see the log under ProtectionConnect/");
            }
        } finally {
            // The container is closed even when the lookup or the request throws.
            container.close();
        }
    }

}
