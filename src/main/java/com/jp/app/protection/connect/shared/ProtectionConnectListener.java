/*
 * Declares the remote contract a connector bean implements: a validate() check plus one handler
 * for each entity kind and change. Customers, licenses and license actions each get added, updated
 * and deleted handlers, and products get an import handler. Every handler takes the entity and a
 * raw params map, which may be null. ExampleConnectorBean implements it, and the service tests
 * check which handler each request reaches.
 */
package com.jp.app.protection.connect.shared;

import com.jp.app.protection.connect.shared.entity.JMSCustomer;
import com.jp.app.protection.connect.shared.entity.JMSLicense;
import com.jp.app.protection.connect.shared.entity.JMSLicenseAction;
import com.jp.app.protection.connect.shared.entity.JMSProduct;

import java.util.Map;

import javax.ejb.Remote;

/**
 * The params maps are raw types, so the warning is silenced once for the whole interface.
 */
@SuppressWarnings("rawtypes")
@Remote
public interface ProtectionConnectListener {

    /**
     * The example connector throws here to report a stale reference, and the tests then expect a
     * fresh lookup and the call still delivered.
     */
    public void validate();

    public void onCustomerAdded(JMSCustomer aCustomer, Map aParams);

    public void onCustomerUpdated(JMSCustomer aCustomer, Map aParams);

    public void onCustomerDeleted(JMSCustomer aCustomer, Map aParams);

    public void onLicenseAdded(JMSLicense aLicense, Map aParams);

    public void onLicenseUpdated(JMSLicense aLicense, Map aParams);

    public void onLicenseDeleted(JMSLicense aLicense, Map aParams);

    public void onLicenseActionAdded(JMSLicenseAction aLicenseAction, Map aParams);

    public void onLicenseActionUpdated(JMSLicenseAction aLicenseAction, Map aParams);

    public void onLicenseActionDeleted(JMSLicenseAction aLicenseAction, Map aParams);

    public void onProductImport(JMSProduct aProduct, Map aParams);

}
