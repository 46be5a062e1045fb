/*
 * A stateless test connector bound as ExampleConnector. Every handler passes its method name,
 * entity and params to print, which renders one line and appends it to CALLS, where
 * ProtectionConnectServiceBeanTest polls for it. Two static one-shot flags make the next
 * validate() or the next handler call throw, and each flag clears itself as it fires. All state
 * the tests see is static because the container may create or pool several bean instances.
 */
package com.jp.app.protection.connect.server;

import com.jp.app.protection.connect.shared.ProtectionConnectListener;
import com.jp.app.protection.connect.shared.entity.JMSCustomer;
import com.jp.app.protection.connect.shared.entity.JMSLicense;
import com.jp.app.protection.connect.shared.entity.JMSLicenseAction;
import com.jp.app.protection.connect.shared.entity.JMSProduct;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.ejb.Stateless;

/**
 * Example connector, as a deployer would write one: it prints each call it gets (the method, the entity, for a
 * license action its time stamp in GMT, and the params) and keeps the printed lines for the tests.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Stateless(mappedName = "ExampleConnector")
public class ExampleConnectorBean implements ProtectionConnectListener {

    // Static and synchronized because handler calls arrive on container threads while the test
    // thread clears and reads the list.
    public static final List<String> CALLS = Collections.synchronizedList(new ArrayList<String>());

    // a test sets it to make the next validate() fail once
    public static volatile boolean fInvalid = false;
    // a test sets it to make the next call fail once
    public static volatile boolean fFailing = false;

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public void validate() {
        // The flag is reset before throwing so that only one validate() fails and the retried call
        // goes through.
        if (fInvalid) {
            fInvalid = false;
            throw new IllegalStateException("Connector reference is no longer valid");
        }
    }

    public void onCustomerAdded(JMSCustomer aCustomer, Map aParams) {
        print("onCustomerAdded", aCustomer, aParams);
    }

    public void onCustomerUpdated(JMSCustomer aCustomer, Map aParams) {
        print("onCustomerUpdated", aCustomer, aParams);
    }

    public void onCustomerDeleted(JMSCustomer aCustomer, Map aParams) {
        print("onCustomerDeleted", aCustomer, aParams);
    }

    public void onLicenseAdded(JMSLicense aLicense, Map aParams) {
        print("onLicenseAdded", aLicense, aParams);
    }

    public void onLicenseUpdated(JMSLicense aLicense, Map aParams) {
        print("onLicenseUpdated", aLicense, aParams);
    }

    public void onLicenseDeleted(JMSLicense aLicense, Map aParams) {
        print("onLicenseDeleted", aLicense, aParams);
    }

    public void onLicenseActionAdded(JMSLicenseAction aLicenseAction, Map aParams) {
        print("onLicenseActionAdded", aLicenseAction, aParams);
    }

    public void onLicenseActionUpdated(JMSLicenseAction aLicenseAction, Map aParams) {
        print("onLicenseActionUpdated", aLicenseAction, aParams);
    }

    public void onLicenseActionDeleted(JMSLicenseAction aLicenseAction, Map aParams) {
        print("onLicenseActionDeleted", aLicenseAction, aParams);
    }

    public void onProductImport(JMSProduct aProduct, Map aParams) {
        print("onProductImport", aProduct, aParams);
    }

    // ===============================================================================
    // Protected Methods
    // ===============================================================================
    protected void print(String aMethod, Object anEntity, Map aParams) {
        // This check comes before any line is built, so the failed call leaves no line in CALLS
        // and the next entity is printed normally.
        if (fFailing) {
            fFailing = false;
            throw new IllegalStateException("Connector failed to take the entity");
        }
        String sEntity = anEntity.getClass().getSimpleName();
        // A license action is shown by its time stamp as a UTC ISO instant instead of its class
        // name. If the caller shifted 10:00 GMT into New York in December, the line shows
        // 2026-12-01T05:00:00Z.
        if (anEntity instanceof JMSLicenseAction) {
            sEntity = DateTimeFormatter.ISO_INSTANT.format(((JMSLicenseAction) anEntity).getTimeStamp().toInstant());
        }
        // Copying into a TreeMap sorts the keys, so lines read like
        // {protection_connect_time_zone=Asia/Kolkata, source=test} in a fixed order; null params
        // print as null.
        Map params = aParams == null ? null : new TreeMap(aParams);
        // A TimeZone value is swapped for its ID in the copy only, so the line holds e.g.
        // America/New_York and the caller's map is left as it was.
        if (params != null && params.get("protection_connect_time_zone") instanceof TimeZone) {
            params.put("protection_connect_time_zone", ((TimeZone) params.get("protection_connect_time_zone")).getID());
        }
        String sLine = aMethod + " " + sEntity + " " + params;
        System.out.println(sLine);
        CALLS.add(sLine);
    }

}
