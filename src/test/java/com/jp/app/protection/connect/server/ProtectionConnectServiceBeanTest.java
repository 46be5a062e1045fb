/*
 * JUnit tests that start an embeddable EJB container once for the class and send batches through
 * ProtectionConnectService. They check two outputs: the lines ExampleConnectorBean adds to CALLS,
 * and the text added to the log file since fLogStart. Results are polled for with a 15 s limit
 * rather than read at once. Configuration is changed by rewriting the properties file, which the
 * manager's file watcher reloads. Tests that change it write BASE_CONFIG back, so whichever test
 * runs next sees one America/New_York connector at log level ALL.
 */
package com.jp.app.protection.connect.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jp.app.protection.connect.shared.ProtectionConnectService;
import com.jp.app.protection.connect.shared.entity.JMSCustomer;
import com.jp.app.protection.connect.shared.entity.JMSLicense;
import com.jp.app.protection.connect.shared.entity.JMSLicenseAction;
import com.jp.app.protection.connect.shared.entity.JMSProduct;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.ejb.embeddable.EJBContainer;
import javax.naming.InitialContext;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in target/test-work (surefire's working folder): the manager reads config/ there and logs to
 * ProtectionConnect/ there. The Protection! server's part is played by the calls, a connector's by ExampleConnectorBean.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ProtectionConnectServiceBeanTest {

    private static final File CONFIG = new File("config/ProtectionConnect.properties");
    private static final File LOG = new File("ProtectionConnect/ProtectionConnect0.log");
    // At ALL the manager logs every step the tests wait for, while at info a plain delivery logs
    // nothing, which editedOrRecreatedConfigurationIsReloaded relies on.
    private static final String BASE_CONFIG = "log.level=ALL\nconnector.count=1\n"
            + "connector[0].name=ExampleConnector\nconnector[0].time_zone=America/New_York\n";

    private static EJBContainer fContainer;
    private static ProtectionConnectService fService;
    // Byte offset into LOG from which logSince reads, moved forward so a test ignores earlier
    // output.
    private long fLogStart;

    @BeforeClass
    public static void startContainer() throws Exception {
        // Deleting the old log lets the deploy test read the start-up banner from offset 0.
        LOG.delete();
        // Written before the container opens so the file is in place when the manager first loads
        // its connectors.
        writeConfig(BASE_CONFIG);
        openContainer();
    }

    @AfterClass
    public static void closeContainer() {
        fContainer.close();
    }

    @Before
    public void clearCalls() {
        ExampleConnectorBean.CALLS.clear();
        fLogStart = LOG.length();
    }

    // ===============================================================================
    // Tests
    // ===============================================================================
    @Test
    public void deploysLogsAndStopsWithTheContainer() throws Exception {
        // Goes through the local business interface under its own JNDI name, while the other tests
        // use the remote one.
        ProtectionConnectServiceLocal local = (ProtectionConnectServiceLocal) new InitialContext()
                .lookup("ProtectionConnectServiceBeanLocal");
        local.processRequest(list(new JMSCustomer()), null, "action_add", "entity_customer");
        awaitCalls("onCustomerAdded JMSCustomer null");
        // Reading from 0 takes in the start-up lines written by openContainer before any test ran.
        fLogStart = 0;
        String log = logSince();
        assertTrue(log.contains("***** Protection! Connect - 4.5.3 *****"));
        assertTrue(log.contains("Looking up connector: ExampleConnector"));
        assertTrue(log.contains("Connector found"));
        assertTrue(log.contains("FileWatcher process started"));

        // Only lines written after this point count, so the stop messages must come from this
        // close.
        fLogStart = LOG.length();
        fContainer.close();
        awaitLog("FileWatcher process stopped");
        awaitLog("Protection! Connect destroyed");
        // beans created again: the connectors are looked up in the new container
        openContainer();
        ExampleConnectorBean.CALLS.clear();
        fService.processRequest(list(new JMSCustomer()), null, "action_update", "entity_customer");
        awaitCalls("onCustomerUpdated JMSCustomer null");
    }

    @Test
    public void customersGoToEachConnectorInOrder() throws Exception {
        assertDispatched("entity_customer", new JMSCustomer(), "JMSCustomer {source=test}", "onCustomerAdded",
                "onCustomerUpdated", "onCustomerDeleted");
    }

    @Test
    public void licensesGoToEachConnectorInOrder() throws Exception {
        assertDispatched("entity_license", new JMSLicense(), "JMSLicense {source=test}", "onLicenseAdded",
                "onLicenseUpdated", "onLicenseDeleted");
    }

    // Each action sends the same two time stamps, so six calls are expected, in the order the
    // actions were sent.
    @Test
    public void licenseActionsAreShiftedIntoTheConnectorTimeZone() throws Exception {
        String[] actions = { "action_add", "action_update", "action_delete" };
        for (String action : actions) {
            fService.processRequest(list(licenseAction("2026-12-01T10:00:00Z"), licenseAction("2026-07-24T23:30:00Z")),
                    null, action, "entity_license_action");
        }
        String[] methods = { "onLicenseActionAdded", "onLicenseActionUpdated", "onLicenseActionDeleted" };
        List expected = new ArrayList();
        for (String method : methods) {
            // 10:00 GMT in December is 05:00 in New York, 5 hours behind, and print shows the
            // shifted value as an instant, hence 05:00:00Z.
            expected.add(method + " 2026-12-01T05:00:00Z {protection_connect_time_zone=America/New_York}");
            // summer time: New York is then 4 hours behind GMT
            expected.add(method + " 2026-07-24T19:30:00Z {protection_connect_time_zone=America/New_York}");
        }
        awaitCalls((String[]) expected.toArray(new String[0]));
    }

    @Test
    public void productImportGoesToEachConnector() throws Exception {
        fService.processRequest(list(new JMSProduct()), params(), "action_import", "entity_product");
        awaitCalls("onProductImport JMSProduct {source=test}");
    }

    @Test
    public void configurationChoosesConnectorsAndTheirTimeZones() throws Exception {
        // connector[1] is unknown to JNDI; connector[2] takes the JVM's zone (Asia/Tokyo, set by the build)
        writeConfig("connector.count=3\nconnector[0].name=ExampleConnector\nconnector[0].time_zone=Asia/Kolkata\n"
                + "connector[1].name=NoSuchConnector\nconnector[2].name=ExampleConnector\n");
        // Two, not three: the connector JNDI cannot find is dropped and logged below.
        awaitLog("Loaded connectors: 2");
        assertTrue(logSince().contains("Failed to look up connector: NoSuchConnector"));
        fService.processRequest(list(licenseAction("2026-12-01T10:00:00Z")), params(), "action_add",
                "entity_license_action");
        // 10:00 GMT is 15:30 in Kolkata (+5:30) and 19:00 in Tokyo (+9). Lines follow connector
        // order, and the zone entry is sorted in beside the caller's source param.
        awaitCalls("onLicenseActionAdded 2026-12-01T15:30:00Z {protection_connect_time_zone=Asia/Kolkata, source=test}",
                "onLicenseActionAdded 2026-12-01T19:00:00Z {protection_connect_time_zone=Asia/Tokyo, source=test}");

        writeConfig("connector.count=0\n");
        awaitLog("Loaded connectors: 0");
        ExampleConnectorBean.CALLS.clear();
        fService.processRequest(list(new JMSCustomer()), null, "action_add", "entity_customer");
        // With no connectors loaded the message is only logged and nothing reaches CALLS.
        awaitLog("No installed connectors to process message");
        assertTrue(ExampleConnectorBean.CALLS.isEmpty());

        // the queued customer goes out with the next message once a connector is back
        writeConfig(BASE_CONFIG);
        awaitLog("Loaded connectors: 1");
        fService.processRequest(list(new JMSCustomer()), null, "action_update", "entity_customer");
        // The held add comes out first, then the update just sent.
        awaitCalls("onCustomerAdded JMSCustomer null", "onCustomerUpdated JMSCustomer null");
    }

    @Test
    public void editedOrRecreatedConfigurationIsReloaded() throws Exception {
        // Deleting and then recreating the file takes the watcher's appear/vanish path, and the
        // 2.5 s pause lets a check see the file gone.
        assertTrue(CONFIG.delete());
        Thread.sleep(2500);
        writeConfig(BASE_CONFIG.replace("America/New_York", "Asia/Kolkata"));
        awaitLog("Properties file available: ProtectionConnect.properties");
        awaitLog("Connector: ExampleConnector. Time zone: Asia/Kolkata");

        // Lowering the level to info should make a plain delivery add nothing to the log, which
        // the empty logSince check below asserts.
        writeConfig(BASE_CONFIG.replace("log.level=ALL", "log.level=info"));
        awaitLog("Re-loading changed properties");
        // The level switch can lag the reload message, so it is polled on the manager's logger
        // itself.
        awaitLevel(Level.INFO);
        fLogStart = LOG.length();
        fService.processRequest(list(new JMSCustomer()), null, "action_add", "entity_customer");
        awaitCalls("onCustomerAdded JMSCustomer null");
        assertEquals("", logSince());

        // Restores ALL for later tests and waits until the logger has actually switched.
        writeConfig(BASE_CONFIG);
        awaitLevel(Level.ALL);
    }

    @Test
    public void failingConnectorIsLookedUpAgainOrSkipped() throws Exception {
        // The next validate() throws, and the customer must still arrive after the manager looks
        // the connector up again.
        ExampleConnectorBean.fInvalid = true;
        fService.processRequest(list(new JMSCustomer()), null, "action_add", "entity_customer");
        awaitCalls("onCustomerAdded JMSCustomer null");
        awaitLog("Connector invalid: ExampleConnector. Trying to re-look up");
        awaitLog("Connector re-initialized");

        // a connector that throws misses that entity only: the next connector and the next entity still go out
        writeConfig(BASE_CONFIG.replace("count=1", "count=2") + "connector[1].name=ExampleConnector\n"
                + "connector[1].time_zone=Asia/Kolkata\n");
        awaitLog("Loaded connectors: 2");
        ExampleConnectorBean.CALLS.clear();
        // Only the very first handler call throws, which is entity one to the New York connector
        // at connector[0].
        ExampleConnectorBean.fFailing = true;
        fService.processRequest(list(licenseAction("2026-12-01T10:00:00Z"), licenseAction("2026-12-02T10:00:00Z")),
                null, "action_add", "entity_license_action");
        // Trace: New York fails on entity one, so its 05:00 line is missing, and Kolkata still
        // gets 15:30. Entity two (Dec 2, 10:00 GMT) reaches both: 05:00 New York and 15:30
        // Kolkata.
        awaitCalls("onLicenseActionAdded 2026-12-01T15:30:00Z {protection_connect_time_zone=Asia/Kolkata}",
                "onLicenseActionAdded 2026-12-02T05:00:00Z {protection_connect_time_zone=America/New_York}",
                "onLicenseActionAdded 2026-12-02T15:30:00Z {protection_connect_time_zone=Asia/Kolkata}");
        awaitLog("Connector failed: ExampleConnector");
        // Back to one connector so later tests see the baseline.
        writeConfig(BASE_CONFIG);
        awaitLog("Loaded connectors: 1");
    }

    // ===============================================================================
    // Helpers
    // ===============================================================================
    private static void openContainer() throws Exception {
        // Each call builds a new container and replaces fService, so tests always talk to the
        // current one.
        fContainer = EJBContainer.createEJBContainer();
        fService = (ProtectionConnectService) new InitialContext().lookup("ProtectionConnectService");
        // creates the bean; then the watcher's first check (and the reload that follows a restart) is let pass
        fService.processRequest(new ArrayList(), null, "action_add", "entity_customer");
        Thread.sleep(1500);
    }

    private static void writeConfig(String aContent) throws Exception {
        // A rewrite within the file system's time stamp resolution can keep the old last-modified
        // time, which the watcher would not report as a change. In that case the time is pushed 1
        // s forward.
        long lastModified = CONFIG.lastModified();
        // Creates config/ on the first run, when the folder does not exist yet.
        CONFIG.getParentFile().mkdirs();
        Files.write(CONFIG.toPath(), aContent.getBytes(StandardCharsets.ISO_8859_1));
        if (CONFIG.lastModified() == lastModified) {
            CONFIG.setLastModified(lastModified + 1000);
        }
    }

    private void assertDispatched(String anEntityType, Object anEntity, String aPrinted, String... aMethods)
            throws Exception {
        String[] actions = { "action_add", "action_update", "action_delete" };
        // Two entities for each of three actions gives six lines, in action order, each showing
        // the class name and sorted params.
        String[] expected = new String[6];
        for (int i = 0; i < actions.length; i++) {
            // The same instance twice in one batch must still be delivered twice.
            fService.processRequest(list(anEntity, anEntity), params(), actions[i], anEntityType);
            expected[2 * i] = aMethods[i] + " " + aPrinted;
            expected[2 * i + 1] = aMethods[i] + " " + aPrinted;
        }
        awaitCalls(expected);
    }

    private static void awaitLevel(Level aLevel) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls up to 15 s, and the assertEquals afterwards reports the level actually reached.
        while (ProtectionConnectManager.getInstance().fLogger.getLevel() != aLevel && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(aLevel, ProtectionConnectManager.getInstance().fLogger.getLevel());
    }

    private static List list(Object... anEntities) {
        // Copied so the service gets a resizable list rather than the fixed-size Arrays.asList
        // view.
        return new ArrayList(Arrays.asList(anEntities));
    }

    private static Map params() {
        Map result = new HashMap();
        result.put("source", "test");
        return result;
    }

    private static JMSLicenseAction licenseAction(String aTimeStamp) {
        JMSLicenseAction result = new JMSLicenseAction();
        result.setTimeStamp(Date.from(Instant.parse(aTimeStamp)));
        return result;
    }

    private static void awaitCalls(String... anExpected) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Waits for at least as many lines as expected, then 200 ms more, so an extra line also
        // shows up and fails the exact comparison.
        while (ExampleConnectorBean.CALLS.size() < anExpected.length && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // Compared against a snapshot because connector threads may still add to the list.
        assertEquals(Arrays.asList(anExpected), new ArrayList(ExampleConnectorBean.CALLS));
    }

    private void awaitLog(String aText) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!logSince().contains(aText) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("log lacks: " + aText, logSince().contains(aText));
    }

    private String logSince() throws Exception {
        byte[] bytes = Files.readAllBytes(LOG.toPath());
        // Reads the whole file each time and decodes only the bytes from fLogStart to the end.
        return new String(bytes, (int) fLogStart, bytes.length - (int) fLogStart, StandardCharsets.UTF_8);
    }

}
