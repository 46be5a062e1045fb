/*
 * Receives lists of customer, license, license action and product events, queues each entity as a
 * message, and hands it on a background thread to every configured connector, a listener looked up
 * by name through JNDI. Connectors, log path and log level come from a properties file in the
 * config folder, loaded at construction and again when the file watcher reports a change. Beans
 * count themselves in and out, so the watcher runs only while at least one bean exists. addMessage
 * and hasNextMessage share the manager lock, so at most one processor thread drains the queue.
 */
package com.jp.app.protection.connect.server;

import com.jp.app.protection.connect.shared.ProtectionConnectListener;
import com.jp.app.protection.connect.shared.entity.JMSCustomer;
import com.jp.app.protection.connect.shared.entity.JMSLicense;
import com.jp.app.protection.connect.shared.entity.JMSLicenseAction;
import com.jp.app.protection.connect.shared.entity.JMSProduct;

import dev.util.FileWatcher;
import dev.util.FileWatcherListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;

public class ProtectionConnectManager implements FileWatcherListener {

    // ===============================================================================
    // Constants
    // ===============================================================================
    public static final File APP_FOLDER;

    static {
        // If the working directory is already named config (any case) it is used as is, otherwise
        // its config subfolder is used, so /srv/app becomes /srv/app/config while /srv/config
        // stays.
        File f = new File(new File("").getAbsolutePath());
        if (!f.getName().equalsIgnoreCase("config")) {
            f = new File(f, "config");
        }
        APP_FOLDER = f;
    }

    protected static final String CONFIG_FILE = "ProtectionConnect.properties";

    protected static final String LOG_FOLDER = "ProtectionConnect";
    protected static final String LOG_FILE = "ProtectionConnect%g.log";

    protected static final String PROP_CONNECTOR = "connector";
    protected static final String PROP_NAME = "name";
    protected static final String PROP_TIME_ZONE = "time_zone";
    protected static final String PROP_LOG_LEVEL = "log.level";
    protected static final String PROP_LOG_PATH = "log.path";

    protected static final String LOG_DELIMITER = "|";

    // ===============================================================================
    // Private Static Members
    // ===============================================================================
    private static ProtectionConnectManager fInstance = null;

    // ===============================================================================
    // Protected Members
    // ===============================================================================
    protected Properties fProperties = new Properties();
    protected Logger fLogger = null;
    protected Context fContext = null;
    protected List<Connector> fConnectors = new ArrayList<Connector>();
    /**
     * Synchronized because addMessage appends while the processor thread reads and removes the
     * head.
     */
    protected List<MessageWrapper> fMessageQueue = Collections.synchronizedList(new ArrayList<MessageWrapper>());
    protected MessageQueueProcessor fMessageQueueProcessor = null;
    protected FileWatcher fFileWatcher = new FileWatcher(new File(APP_FOLDER, CONFIG_FILE));
    /**
     * Number of live service beans; the watcher starts on the move from 0 to 1 and stops on the
     * move back to 0.
     */
    protected int fActiveBeans = 0;
    /**
     * Starts true so the first modification event is ignored; fileAvailable does nothing until
     * that event has cleared it.
     */
    protected boolean fFreezeListener = true;

    // ===============================================================================
    // Constructor
    // ===============================================================================
    private ProtectionConnectManager() {
        super();
        // Properties come first because the logger reads log.path and log.level from them;
        // connectors are loaded last so their lookups are logged.
        loadProperties();
        initLogger();
        loadConnectors();
    }

    // ===============================================================================
    // Public Static Methods
    // ===============================================================================
    public synchronized static ProtectionConnectManager getInstance() {
        if (fInstance == null) {
            fInstance = new ProtectionConnectManager();
        }
        return fInstance;
    }

    // ===============================================================================
    // Public Methods
    // ===============================================================================
    public void fileAvailable(FileWatcher aFileWatcher, boolean aFlag) {
        // initLogger only builds a logger when none exists, so on reload the level is set again
        // here; a changed log.path has no effect once the logger exists.
        if (!fFreezeListener && aFlag) {
            logDebug("Properties file available: " + CONFIG_FILE);
            loadProperties();
            initLogger();
            loadConnectors();
            try {
                fLogger.setLevel(Level.parse(fProperties.getProperty(PROP_LOG_LEVEL, "ALL").toUpperCase()));
            } catch (Throwable t) {
                fLogger.setLevel(Level.ALL);
            }
        }
    }

    public void fileModified(FileWatcher aFileWatcher) {
        if (fFreezeListener) {
            // the first modification event is skipped,
            // every later one reloads the configuration
            fFreezeListener = false;
            return;
        }
        logDebug("Re-loading changed properties");
        loadProperties();
        initLogger();
        loadConnectors();
        try {
            fLogger.setLevel(Level.parse(fProperties.getProperty(PROP_LOG_LEVEL, "ALL").toUpperCase()));
        } catch (Throwable t) {
            fLogger.setLevel(Level.ALL);
        }
    }

    public synchronized void onMessageBeanCreated() {
        if (fActiveBeans == 0) {
            // watch config file
            fFileWatcher.addFileWatcherListener(this);
            fFileWatcher.start();
            logDebug("FileWatcher process started");
        }
        // increase counter
        fActiveBeans++;
        logDebug("Protection! Connect created");
    }

    public synchronized void onMessageBeanDestroyed() {
        // decrease counter
        fActiveBeans--;
        if (fActiveBeans == 0) {
            // stop watching config file
            fFileWatcher.removeFileWatcherListener(this);
            fFileWatcher.stop();
            // the naming context goes with the container: look up anew once beans are created again
            fContext = null;
            logDebug("FileWatcher process stopped");
        }
        logDebug("Protection! Connect destroyed");
    }

    /**
     * Every entity becomes its own message, all sharing the same params map object. Without
     * connectors the messages stay queued and are sent once a later call finds connectors and
     * starts a processor, which drains the whole queue. A processor is started only when none is
     * set or the previous one has exited.
     */
    public synchronized void addMessage(List aEntities, Map aParams, String anActionType, String anEntityType) {
        logDebug("Received " + aEntities.size() + " entity(s)");
        Iterator i = aEntities.iterator();
        while (i.hasNext()) {
            fMessageQueue.add(new MessageWrapper(i.next(), aParams, anActionType, anEntityType));
        }
        if (fConnectors.isEmpty()) {
            logDebug("No installed connectors to process message");
        } else if (fMessageQueueProcessor == null || !fMessageQueueProcessor.isAlive()) {
            fMessageQueueProcessor = new MessageQueueProcessor();
            fMessageQueueProcessor.start();
        }
    }

    // ===============================================================================
    // Private Methods
    // ===============================================================================
    private synchronized boolean hasNextMessage() {
        // checked under the lock of addMessage: a message added now is not left to an ending processor
        if (fMessageQueue.isEmpty()) {
            // Clearing the field lets the next addMessage start a fresh thread; the current thread
            // leaves its loop on this false result.
            fMessageQueueProcessor = null;
        }
        return fMessageQueueProcessor != null;
    }

    private void loadProperties() {
        if (new File(APP_FOLDER, CONFIG_FILE).exists()) {
            InputStream inStream = null;
            try {
                inStream = new FileInputStream(new File(APP_FOLDER, CONFIG_FILE));
                // Clearing before load drops keys that were removed from the file.
                fProperties.clear();
                fProperties.load(inStream);
                if (fLogger != null) {
                    logDebug("Properties loaded successfully: " + CONFIG_FILE);
                }
            } catch (Exception ex) {
                logError("Failed to load properties: " + CONFIG_FILE, ex);
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            // A missing file leaves the earlier properties in place, or none at construction.
            logError("Properties file not found: " + CONFIG_FILE);
        }
    }

    private void initLogger() {
        if (fLogger == null) {
            try {
                // log.path defaults to ProtectionConnect relative to the working directory; if
                // that folder cannot be created the default folder is tried, and if neither exists
                // the log files go to the working directory.
                File f = new File(fProperties.getProperty(PROP_LOG_PATH, LOG_FOLDER));
                if (!f.exists()) {
                    if (f.mkdir() == false) {
                        f = new File(LOG_FOLDER);
                        if (!f.exists()) {
                            f.mkdir();
                        }
                    }
                }
                // FileHandler rotates over up to 50 files of about 2,048,000 bytes each and
                // appends to existing ones; %g in the name becomes the generation number 0 to 49.
                FileHandler handler = new FileHandler((f.exists() ? f.getAbsolutePath() + "/"
                        + LOG_FILE : LOG_FILE), 2048000, 50, true);
                handler.setFormatter(new CustomSimpleFormatter());
                fLogger = Logger.getLogger(LOG_FOLDER);
                fLogger.addHandler(handler);
                fLogger.setUseParentHandlers(false);
                // Level ALL for the moment makes sure the version banner is always written before
                // the configured level applies.
                fLogger.setLevel(Level.ALL);
                logInfo("***** Protection! Connect - " + Version.getInstance().getFullVersion() + " *****\n");
                try {
                    // A name such as "fine" is upper-cased to FINE first; an unknown name makes
                    // Level.parse throw, which falls back to ALL.
                    fLogger.setLevel(Level.parse(fProperties.getProperty(PROP_LOG_LEVEL, "ALL").toUpperCase()));
                } catch (Throwable t) {
                    fLogger.setLevel(Level.ALL);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // With no logger, every log method prints to standard output or standard error
                // instead.
                fLogger = null;
            }
        }
    }

    private void loadConnectors() {
        String sName, sTimeZone;
        // Clearing first means a reload fully replaces the connector list, even when the new file
        // defines fewer connectors or none.
        fConnectors.clear();
        try {
            logDebug("Loading connectors");
            IndexedPropertiesSupport p = new IndexedPropertiesSupport(fProperties);
            p.setIndexName(PROP_CONNECTOR);
            // Expects connector.count plus connector[i].name and optional connector[i].time_zone;
            // with connector.count=2 it reads indexes 0 and 1. A non-numeric count throws before
            // any connector is added and lands in the catch below.
            for (int i = 0; i < p.getItemCount(); i++) {
                p.setIndex(i);
                sName = p.getProperty(PROP_NAME);
                // Without a time zone the JVM default zone is used.
                sTimeZone = p.getProperty(PROP_TIME_ZONE, TimeZone.getDefault().getID());
                ProtectionConnectListener listener = lookupProtectionConnectListener(sName);
                // A name that cannot be looked up is skipped, so the list can be shorter than the
                // count.
                if (listener != null) {
                    Connector connector = new Connector(sName, sTimeZone, listener);
                    fConnectors.add(connector);
                    logDebug("Connector: " + sName + ". Time zone: " + connector.getTimeZone().getID());
                }
            }
            logDebug("Loaded connectors: " + fConnectors.size());
            logDebug("Properties loaded successfully: " + CONFIG_FILE);
        } catch (Exception ex) {
            logError("Failed to load properties: " + CONFIG_FILE, ex);
        }
    }

    protected void processMessage(MessageWrapper aMessage) {
        Connector connector;
        ProtectionConnectListener listener;
        // Each connector is handled in turn for this message; a failure in one is logged and does
        // not stop the others.
        for (int i = 0; i < fConnectors.size(); i++) {
            connector = fConnectors.get(i);
            listener = connector.getListener();
            logProcessingMessage(aMessage, connector.getName());
            try {
                // A listener that fails validation is looked up again by name; if that lookup
                // fails, the connector keeps its old listener, skips this message and is validated
                // again with the next one.
                listener.validate();
            } catch (Throwable t) {
                logDebug("Connector invalid: " + connector.getName() + ". Trying to re-look up");
                listener = lookupProtectionConnectListener(connector.getName());
                if (listener == null) {
                    // failed finding listener twice
                    // just show error
                    logError(t);
                } else {
                    // successfully re-initialized listener
                    logDebug("Connector re-initialized");
                    connector.setListener(listener);
                }
            }
            if (listener != null) {
                try {
                    // Entity and action types are matched as fixed strings; any other combination
                    // is passed over without a call.
                    if (aMessage.getEntityType().equals("entity_customer")) {
                        if (aMessage.getActionType().equals("action_add")) {
                            listener.onCustomerAdded((JMSCustomer) aMessage.getEntity(), aMessage.getParams());
                        } else if (aMessage.getActionType().equals("action_update")) {
                            listener.onCustomerUpdated((JMSCustomer) aMessage.getEntity(), aMessage.getParams());
                        } else if (aMessage.getActionType().equals("action_delete")) {
                            listener.onCustomerDeleted((JMSCustomer) aMessage.getEntity(), aMessage.getParams());
                        }
                    } else if (aMessage.getEntityType().equals("entity_license")) {
                        if (aMessage.getActionType().equals("action_add")) {
                            listener.onLicenseAdded((JMSLicense) aMessage.getEntity(), aMessage.getParams());
                        } else if (aMessage.getActionType().equals("action_update")) {
                            listener.onLicenseUpdated((JMSLicense) aMessage.getEntity(), aMessage.getParams());
                        } else if (aMessage.getActionType().equals("action_delete")) {
                            listener.onLicenseDeleted((JMSLicense) aMessage.getEntity(), aMessage.getParams());
                        }
                    } else if (aMessage.getEntityType().equals("entity_license_action")) {
                        // Kept before the shift made for this connector's zone.
                        Date timeStamp = ((JMSLicenseAction) aMessage.getEntity()).getTimeStamp();
                        updateLicenseActionDate((JMSLicenseAction) aMessage.getEntity(), connector.getTimeZone());
                        // A null params map is replaced by a new one on this message only; a map
                        // shared from addMessage gets this key overwritten by each connector in
                        // turn.
                        if (aMessage.getParams() == null) {
                            aMessage.setParams(new HashMap());
                        }
                        aMessage.getParams().put("protection_connect_time_zone", connector.getTimeZone());
                        try {
                            if (aMessage.getActionType().equals("action_add")) {
                                listener.onLicenseActionAdded((JMSLicenseAction) aMessage.getEntity(),
                                        aMessage.getParams());
                            } else if (aMessage.getActionType().equals("action_update")) {
                                listener.onLicenseActionUpdated((JMSLicenseAction) aMessage.getEntity(),
                                        aMessage.getParams());
                            } else if (aMessage.getActionType().equals("action_delete")) {
                                listener.onLicenseActionDeleted((JMSLicenseAction) aMessage.getEntity(),
                                        aMessage.getParams());
                            }
                        } finally {
                            // restore the GMT time stamp for the next connector
                            ((JMSLicenseAction) aMessage.getEntity()).setTimeStamp(timeStamp);
                        }
                    } else if (aMessage.getEntityType().equals("entity_product")) {
                        if (aMessage.getActionType().equals("action_import")) {
                            // Products only have an import action; other actions on products make
                            // no call.
                            listener.onProductImport((JMSProduct) aMessage.getEntity(), aMessage.getParams());
                        }
                    }
                } catch (Throwable t) {
                    // the next connectors and messages still go out
                    logError("Connector failed: " + connector.getName(), t);
                }
            }
        }
    }

    protected ProtectionConnectListener lookupProtectionConnectListener(String aName) {
        ProtectionConnectListener result;
        try {
            // The InitialContext is created once and reused until the last bean's destruction
            // clears it.
            if (fContext == null) {
                logDebug("Loading InitialContext");
                fContext = new InitialContext();
            }
            logDebug("Looking up connector: " + aName);
            result = (ProtectionConnectListener) fContext.lookup(aName);
            logDebug("Connector found");
        } catch (Exception ex) {
            logError("Failed to look up connector: " + aName, ex);
            // Null tells callers the lookup failed: loadConnectors skips the name and
            // processMessage keeps the old listener.
            result = null;
        }
        return result;
    }

    protected void updateLicenseActionDate(JMSLicenseAction aLicenseAction, TimeZone aTimeZone) {
        // read the timestamp as GMT, switch to the connector time zone
        // and shift the timestamp by that zone's offset, daylight saving included
        Calendar cDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cDate.setTime(aLicenseAction.getTimeStamp());
        cDate.setTimeZone(aTimeZone);
        // Both offsets are taken at the original instant. Example: 12:00 GMT with Europe/Berlin in
        // summer adds 3,600,000 plus 3,600,000 ms, so the stored instant becomes 14:00 GMT, which
        // reads as Berlin wall time when shown in GMT.
        cDate.add(Calendar.MILLISECOND, cDate.get(Calendar.ZONE_OFFSET) + cDate.get(Calendar.DST_OFFSET));
        aLicenseAction.setTimeStamp(cDate.getTime());
    }

    protected void logProcessingMessage(MessageWrapper aMessage, String aConnector) {
        StringBuilder msg = new StringBuilder("Processing # ");
        // The queue size still counts the message being processed, since the processor removes it
        // only afterwards, so the first of three pending messages logs # 3.
        msg.append(fMessageQueue.size());
        msg.append(LOG_DELIMITER);
        msg.append("Entity: ");
        // Unknown entity or action types leave the label after the colon empty.
        if (aMessage.getEntityType().equals("entity_customer")) {
            msg.append("Customer");
        } else if (aMessage.getEntityType().equals("entity_license")) {
            msg.append("License");
        } else if (aMessage.getEntityType().equals("entity_license_action")) {
            msg.append("License Action");
        } else if (aMessage.getEntityType().equals("entity_product")) {
            msg.append("Product");
        }
        msg.append(LOG_DELIMITER);
        msg.append("Action Type: ");
        if (aMessage.getActionType().equals("action_add")) {
            msg.append("Add");
        } else if (aMessage.getActionType().equals("action_update")) {
            msg.append("Update");
        } else if (aMessage.getActionType().equals("action_delete")) {
            msg.append("Delete");
        } else if (aMessage.getActionType().equals("action_import")) {
            msg.append("Import");
        }
        msg.append(LOG_DELIMITER);
        msg.append("Connector: ");
        msg.append(aConnector);
        logDebug(msg.toString());
    }

    protected void logInfo(String aMessage) {
        if (fLogger == null) {
            System.out.println(aMessage);
        } else {
            fLogger.info(aMessage);
        }
    }

    protected void logWarn(String aMessage) {
        if (fLogger == null) {
            System.out.println(aMessage);
        } else {
            fLogger.warning(aMessage);
        }
    }

    protected void logDebug(String aMessage) {
        if (fLogger == null) {
            System.out.println(aMessage);
        } else {
            // Debug lines go out at FINE, so a configured level of INFO or higher hides them.
            fLogger.fine(aMessage);
        }
    }

    protected void logError(String aMessage) {
        logError(aMessage, null);
    }

    public void logError(Throwable aThrowable) {
        logError(null, aThrowable);
    }

    protected void logError(String aMessage, Throwable aThrowable) {
        if (fLogger == null) {
            System.err.println(formatErrorMessage(aMessage, aThrowable));
        } else {
            fLogger.severe(formatErrorMessage(aMessage, aThrowable));
        }
    }

    protected String formatErrorMessage(String aMessage, Throwable aThrowable) {
        // Builds the thread id in brackets, the message, the throwable's message on its own line,
        // then one stack frame per line with no trailing newline.
        StringBuilder sb = new StringBuilder("[" + Thread.currentThread().getId() + "] ");
        if (aMessage != null) {
            sb.append(aMessage);
            if (aThrowable != null) {
                sb.append("\n");
                sb.append(aThrowable.getMessage());
            }
        } else {
            if (aThrowable != null) {
                sb.append(aThrowable.getMessage());
            }
        }
        // print stack trace
        if (aThrowable != null) {
            sb.append("\n");
            for (int idx = 0; idx < aThrowable.getStackTrace().length; idx++) {
                sb.append(aThrowable.getStackTrace()[idx].toString());
                if (idx + 1 < aThrowable.getStackTrace().length) {
                    sb.append("\n");
                }
            }
        }
        return sb.toString();
    }

    // ===============================================================================
    // Other Classes
    // ===============================================================================
    protected class MessageWrapper {
        protected Object fEntity;
        protected Map fParams;
        protected String fActionType;
        protected String fEntityType;

        public MessageWrapper(Object anEntity, Map aParams, String anActionType, String anEntityType) {
            super();
            fEntity = anEntity;
            fParams = aParams;
            fActionType = anActionType;
            fEntityType = anEntityType;
        }

        public String getActionType() {
            return fActionType;
        }

        public Object getEntity() {
            return fEntity;
        }

        public String getEntityType() {
            return fEntityType;
        }

        public Map getParams() {
            return fParams;
        }

        public void setParams(Map aParams) {
            fParams = aParams;
        }
    }

    protected class MessageQueueProcessor extends Thread {
        public void run() {
            while (hasNextMessage()) {
                // The head stays in the queue while being processed and is removed in finally, so
                // a message that throws does not block the rest.
                MessageWrapper message = fMessageQueue.get(0);
                try {
                    processMessage(message);
                } finally {
                    fMessageQueue.remove(0);
                }
            }
        }
    }

    /**
     * Formats each record as "date time|[LEVEL]|message" plus a newline, or plus "|" and the
     * printed stack trace when the record carries a throwable; format is synchronized because the
     * Date, argument array and MessageFormat are reused across calls.
     */
    class CustomSimpleFormatter extends Formatter {

        // A Date object used to avoid creating an extra Date instance.
        private Date dat = new Date();

        // A Format object to format the date portion of the message.
        private static final String format = "{0,date} {0,time}";
        private MessageFormat formatter;

        // Parameters used for formatting.
        private Object args[] = new Object[1];

        /**
         * Format the given LogRecord.
         * @param record the log record to be formatted.
         * @return a formatted log record
         */
        public synchronized String format(LogRecord record) {
            StringBuilder sb = new StringBuilder();

            // Minimize memory allocations here.
            dat.setTime(record.getMillis());
            args[0] = dat;

            // Date and time
            StringBuffer text = new StringBuffer();
            // Built on first use and reused, since it is only touched under the method's lock.
            if (formatter == null) {
                formatter = new MessageFormat(format);
            }
            formatter.format(args, text, null);
            sb.append(text);

            // Message level
            sb.append("|");
            sb.append("[");
            sb.append(record.getLevel().getLocalizedName());
            sb.append("]");

            // Log message
            sb.append("|");
            sb.append(formatMessage(record));
            if (record.getThrown() == null) {
                sb.append("\n");
            } else {
                try {
                    sb.append("|");
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    record.getThrown().printStackTrace(pw);
                    pw.close();
                    sb.append(sw.toString());
                } catch (Exception ex) {
                }
            }
            return sb.toString();
        }

    }

    /**
     * Pairs a configured connector name, used again for re-lookup, with its time zone and current
     * listener.
     */
    protected class Connector {
        protected String fName;
        protected TimeZone fTimeZone;
        protected ProtectionConnectListener fListener;

        public Connector(String aName, String aTimeZone, ProtectionConnectListener aListener) {
            super();
            fName = aName;
            // TimeZone.getTimeZone returns GMT for an ID it does not know, so a mistyped time_zone
            // means GMT.
            fTimeZone = TimeZone.getTimeZone(aTimeZone);
            fListener = aListener;
        }

        public ProtectionConnectListener getListener() {
            return fListener;
        }

        public void setListener(ProtectionConnectListener aListener) {
            fListener = aListener;
        }

        public String getName() {
            return fName;
        }

        public void setName(String aName) {
            fName = aName;
        }

        public TimeZone getTimeZone() {
            return fTimeZone;
        }

        public void setTimeZone(TimeZone aTimeZone) {
            fTimeZone = aTimeZone;
        }
    }
}
