package com.nortetix.license.client.network;

import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.License;
import com.nortetix.license.client.Registration;
import com.nortetix.shared.StringUtils;
import com.nortetix.thread.TimeoutTask;
import com.nortetix.util.PropertiesHolder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.jetbrains.annotations.Nullable;

/**
 * The LicensePluginModel is responsible for checking a license, either online or offline
 * at plugin activation and for keeping the license up-to-date within the plugin during
 * operation.
 *
 * <p>To use it, obtain an instance with
 * {@link #getLicensePluginModel(LicenseParams, PropertiesHolder)}, then call
 * {@link #checkLicense()} to make sure an online or offline license has been
 * granted.</p>
 *
 * <p>If the connection is kept open, a heartbeat thread keeps the license up-to-date
 * with the license server after a successful call to checkLicense().</p>
 *
 * <p>Before the plugin exits, call {@link #close(int)} to close the
 * connection with the license server.</p>
 *
 */
public class LicensePluginModel {

    private static final Logger log =
            Logger.getLogger(LicensePluginModel.class.getName());

    /**
     * This maps an order id to a replacement max release date. A null value keeps the license's
     * own date. The map is static, so every model shares it. Adding an id again replaces its date.
     */
    private static final Map<Integer, Long> offlineOrderIds =
            new HashMap<Integer, Long>();

    private final LicenseParams params;

    private KeepAliveThread _keepAliveThread;
    private String sessionId;
    private volatile int heartbeat = 0;
    private final Object heartbeatLock = new Object();
    private OnlineModel onlineModel;

    private final PropertiesHolder props;
    private Short productCode;

    private static LicensePluginModel sharedModel = null;

    /**
     * Gets a LicensePluginModel for a specified Registration and returns it. If a
     * LicensePluginModel for a different Registration has already been returned,
     * it's closed and discarded.
     * @param params a {@link LicenseParams} object with information about the
     * Registration and network parameters
     * @param props a {@link PropertiesHolder} that will be used to backup the license
     * to disk
     * @return a {@link LicensePluginModel} object
     */
    public static LicensePluginModel getLicensePluginModel(LicenseParams params,
                                                           PropertiesHolder props) {
        // The class lock is shared with getLicenseThread. Only one model is kept at a time. If the
        // params are equal, the existing model is returned and the props passed in are ignored.
        // Otherwise the old model is closed, waiting up to 6000 ms, before the new one is built.
        synchronized (LicensePluginModel.class) {
            if (sharedModel != null && !sharedModel.params.equals(params)) {
                sharedModel.close(6000);
                sharedModel = null;
            }
            if (sharedModel == null) {
                sharedModel = new LicensePluginModel(params, props);
            }
            return sharedModel;
        }
    }

    /**
     * Gets a LicensePluginModel for a specified Registration and returns it. If a
     * LicensePluginModel for a different Registration has already been returned,
     * it's closed and discarded. This variant uses the user's default preferences
     * root and the specified node to hold properties for the license.
     * @param params a {@link LicenseParams} object with information about the
     * Registration and network parameters
     * @param packageName the package in the preferences root to use for backing up
     * the license
     * @return a {@link LicensePluginModel} object
     * @throws BackingStoreException if the preferences node can't be accessed
     */
    public static LicensePluginModel getLicensePluginModel(LicenseParams params,
                                                           String packageName)
            throws BackingStoreException {
        return getLicensePluginModel(params, new PropertiesHolder(
                Preferences.userRoot().node(packageName)));
    }

    private LicensePluginModel(LicenseParams params, PropertiesHolder props) {
        this.props = props;
        this.params = params;

        log.info("Creating new OnlineModel for LicensePluginModel " +
                 System.identityHashCode(this));
        this.onlineModel = new OnlineModel(params);
        try {
            // If this fails, productCode stays null. It is used only in the thread name and in log
            // lines.
            this.productCode = params.registration.getStoreNumber();
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Couldn't get productId from params: " + params, e);
        }
    }

    static {
        // Each id here is registered without a replacement date. Listing an id twice has no extra
        // effect.
        addOfflineOrderId(36299);
        addOfflineOrderId(57798);
        addOfflineOrderId(59082);
        addOfflineOrderId(63837);
        addOfflineOrderId(63838);
        addOfflineOrderId(63839);
        addOfflineOrderId(63840);
        addOfflineOrderId(63841);
        addOfflineOrderId(53734);
        addOfflineOrderId(0);
        addOfflineOrderId(62527);
        addOfflineOrderId(61277);
        addOfflineOrderId(64887);
        addOfflineOrderId(40024);
        addOfflineOrderId(11086);
        addOfflineOrderId(14155);
        addOfflineOrderId(65782);
        addOfflineOrderId(37554);
        addOfflineOrderId(52218);
        addOfflineOrderId(63933);
        addOfflineOrderId(63934);
        addOfflineOrderId(67398);
        addOfflineOrderId(34459);
        addOfflineOrderId(63189);
        addOfflineOrderId(67720);
        addOfflineOrderId(44160);
        addOfflineOrderId(67534);
        addOfflineOrderId(69277);
        addOfflineOrderId(69753);
        addOfflineOrderId(67028);
        addOfflineOrderId(44711);
        addOfflineOrderId(58866);
        addOfflineOrderId(88304);
        addOfflineOrderId(62308);
        addOfflineOrderId(8988);
        addOfflineOrderId(54680);
        addOfflineOrderId(55067);
        addOfflineOrderId(70510);
        addOfflineOrderId(74861);
        addOfflineOrderId(76455);
        addOfflineOrderId(81505);
        addOfflineOrderId(78534);
        addOfflineOrderId(77030);
        addOfflineOrderId(77819);
        addOfflineOrderId(73810);
        addOfflineOrderId(80394);
        addOfflineOrderId(34835);
        addOfflineOrderId(81300);
        addOfflineOrderId(82645);
        addOfflineOrderId(83159);
        addOfflineOrderId(79272);
        addOfflineOrderId(83537);
        addOfflineOrderId(72594);
        addOfflineOrderId(85731);
        addOfflineOrderId(59767);
        addOfflineOrderId(85650);
        addOfflineOrderId(42751);
        addOfflineOrderId(86744);
        addOfflineOrderId(44160);
        addOfflineOrderId(90976);
        addOfflineOrderId(91561);
        addOfflineOrderId(90283);
        addOfflineOrderId(92961);
        addOfflineOrderId(90392);
        addOfflineOrderId(86019);
        addOfflineOrderId(64238);
        addOfflineOrderId(90253);
        addOfflineOrderId(93889);
        addOfflineOrderId(96865);
        addOfflineOrderId(95188);
        addOfflineOrderId(99189);
        addOfflineOrderId(99231);
        addOfflineOrderId(99468);
        addOfflineOrderId(100007);
        addOfflineOrderId(100009);
        addOfflineOrderId(106873);
        addOfflineOrderId(107378);
        addOfflineOrderId(107026);
        addOfflineOrderId(107635);
        addOfflineOrderId(109124);
        addOfflineOrderId(110328);
        addOfflineOrderId(111580);
        addOfflineOrderId(107551);
        addOfflineOrderId(111554);
        addOfflineOrderId(113036);
        addOfflineOrderId(107284);
        addOfflineOrderId(101060);
        addOfflineOrderId(106019);
        addOfflineOrderId(113365);
        addOfflineOrderId(114338);
        addOfflineOrderId(114591);
        addOfflineOrderId(111300);
        addOfflineOrderId(114947);
        addOfflineOrderId(114186);
        addOfflineOrderId(115622);
        addOfflineOrderId(112188);
        addOfflineOrderId(113804);
        addOfflineOrderId(117677);
        addOfflineOrderId(117968);
        addOfflineOrderId(107428);
        addOfflineOrderId(119296);
        addOfflineOrderId(119417);
        addOfflineOrderId(119418);
        addOfflineOrderId(116217);
        addOfflineOrderId(117161);
        addOfflineOrderId(100112);
        addOfflineOrderId(121254);
        addOfflineOrderId(106328);
        addOfflineOrderId(107653);
        addOfflineOrderId(122398);
        addOfflineOrderId(105151);
        addOfflineOrderId(107365);
        addOfflineOrderId(122947);
        addOfflineOrderId(122971);
        addOfflineOrderId(125356);
        addOfflineOrderId(124776);
        addOfflineOrderId(123931);
        addOfflineOrderId(127258);
        addOfflineOrderId(127416);
        addOfflineOrderId(123323);
        addOfflineOrderId(129462);
        addOfflineOrderId(104195);
        addOfflineOrderId(130279);
        addOfflineOrderId(132050);
        addOfflineOrderId(131629);
        addOfflineOrderId(133606);
        addOfflineOrderId(137222);
        addOfflineOrderId(134995);
        addOfflineOrderId(135397);
        addOfflineOrderId(105572);
        addOfflineOrderId(137220);
        addOfflineOrderId(138922);
        addOfflineOrderId(140647);
        addOfflineOrderId(140226);
        addOfflineOrderId(137788);
        addOfflineOrderId(121326);
        addOfflineOrderId(141405);
        addOfflineOrderId(142831);
        addOfflineOrderId(121545);
        addOfflineOrderId(144167);
        addOfflineOrderId(125745);
        addOfflineOrderId(137306);
        addOfflineOrderId(127334);
    }

    /**
     * Verifies that a valid license is in use
     * @return the session id, or "demo" for a demo registration
     * @throws InvalidLicenseException if there's a problem with the license.
     */
    public String checkLicense()
            throws InvalidLicenseException {
        log.info("Checking license / registered to: " + params.registration.getCompanyName());
        // Demo registrations return before any license lookup, never contact the server, and never
        // start a heartbeat thread.
        if (params.registration.isDemo()) {
            return "demo";
        }

        final License unverifiedLicense = params.registration.getLicense(false);
        final Number orderId = unverifiedLicense.getOrderID();

        // Orders in the offline list are verified locally without contacting the license server.
        if (offlineOrderIds.containsKey(orderId.intValue())) {
            log.log(Level.INFO, orderId + " is set to use offline verification");
            // A new random session id is made on every call, and no heartbeat thread is started on
            // this path.
            sessionId = UUID.randomUUID().toString();
            // containsKey was checked first, so null here means the id was registered without a
            // date, and the license is used as it is.
            final Long replacementMaxReleaseDate = offlineOrderIds.get(orderId.intValue());
            if (replacementMaxReleaseDate != null) {
                // This is a copy of the license with only the max release date replaced. It is
                // cached on the registration so that the checkLicense below validates the copy.
                final License replacementLicense = new License(
                        unverifiedLicense.getOrderID(),
                        unverifiedLicense.getProductCode(),
                        unverifiedLicense.getVersion(),
                        unverifiedLicense.getVariant(),
                        unverifiedLicense.getOrderDate(),
                        unverifiedLicense.getExpirationDate(),
                        replacementMaxReleaseDate,
                        unverifiedLicense.getEncryptedKey(),
                        unverifiedLicense.getRegisteredTo());

                params.registration.setCachedLicense(replacementLicense);
            }
            params.registration.checkLicense();
        } else {
            log.fine("Online license verification for orderId " + orderId);
            // Once a session id exists, whether from the server or from the offline fallback,
            // later calls skip the server contact and only re-check the registration.
            if (sessionId == null) {
                try {
                    checkLicenseOnServer();
                } catch (IOException e) {
                    // Only a network failure falls back to the cached license. An
                    // InvalidLicenseException from the server passes through unchanged. A failed
                    // offline check here is marked retriable, because the network may come back.
                    log.log(Level.INFO, "Online server access failed; will do an " +
                            "offline check instead: " + e, e);
                    try {
                        sessionId = checkOffline();
                    } catch (InvalidLicenseException e1) {
                        e1.setPossibleToRetry(true);
                        throw e1;
                    }
                }
            }

            // The thread also starts after the offline fallback. In that case it first waits 60000
            // ms before trying the server.
            if (params.keepConnectionOpen) {
                getLicenseThread();
            }

            // The key is copied only if the server supplied one. Otherwise the registration keeps
            // its own key.
            if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
                params.registration.setLicenseKey(onlineModel.getLicenseKey());
            }
            params.registration.checkLicense();
        }
        return sessionId;
    }

    private void checkLicenseOnServer()
            throws IOException, InvalidLicenseException {
        // The current id is passed in, and it is null on the first contact. The returned id
        // becomes the session for heartbeats and disconnect.
        sessionId = onlineModel.contactServer(sessionId);
        heartbeat = onlineModel.getHeartbeat();

        // The key is cached before the local check, so that a later offline check can find it. A
        // failure to write is only logged.
        final OfflineModel offlineModel = new OfflineModel(params, props);
        try {
            offlineModel.cacheLicense(onlineModel.getLicenseKey());
        } catch (BackingStoreException e) {
            log.log(Level.SEVERE, "Could not cache license key to disk", e);
        }
        try {
            offlineModel.checkRegistration(params.requireNetworkOnActivation);
        } catch (InvalidLicenseException e) {
            // The server session is ended before rethrowing, so a locally rejected license does
            // not leave a session open on the server.
            onlineModel.sendServerDisconnect(sessionId);
            throw e;
        }
    }

    /**
     * Gets the last response from the license server, if any
     * @return returns the most recent response from the license server
     */
    public String getLastResponse() {
        return onlineModel.getLastResponse();
    }

    private String checkOffline()
        throws InvalidLicenseException {
        final OfflineModel offlineModel = new OfflineModel(params, props);
        offlineModel.checkRegistration(params.requireNetworkOnActivation);
        final String sessionId = UUID.randomUUID().toString();
        heartbeat = 60000;
        return sessionId;
    }

    /**
     * Closes the connection with the license server.
     */
    public void close(final int closeWaitTime) {
        // If a heartbeat thread was running, it sends the disconnect itself when interrupted. The
        // disconnect is sent directly only when no thread was alive.
        final Runnable runnable = new Runnable() {
            public void run() {
                if (!shutdownLicenseThread(closeWaitTime)) {
                    sendServerDisconnect(sessionId);
                }
            }
        };
        log.info("Closing LicensePluginModel with timeout " + closeWaitTime);
        // A wait time of 0 closes on a background thread and returns at once. Any other value
        // waits up to closeWaitTime ms.
        if (closeWaitTime == 0) {
            new Thread(runnable, "Close license server connection").start();
        } else {
            try {
                new TimeoutTask().doWithTimeout(
                        runnable, closeWaitTime, "Close license server connection");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.log(Level.INFO, "Thread was interrupted while waiting for" +
                        " license server disconnection");
            } catch (TimeoutException e) {
                log.log(Level.INFO, "Thread timed out while waiting for license " +
                        "server disconnection");
            }
        }
        if (onlineModel != null) {
            onlineModel.close(null);
        }
    }

    private void sendServerDisconnect(String sessionId) {
        // A null session, meaning none was opened, and the "demo" id are never sent to the server.
        if (sessionId != null && !"demo".equals(sessionId)) {
            onlineModel.sendServerDisconnect(sessionId);
        }
    }

    /**
     * Passing null clears the stored error.
     */
    private void setHeartAttack(@Nullable InvalidLicenseException heartAttack) {
        params.registration.storeLicenseError(heartAttack);
    }

    /**
     * Gets the Registration object associated with this LicensePluginModel.
     * @return returns a {@link Registration} object
     */
    public Registration getRegistration() {
        return params.registration;
    }

    /**
     * Wakes the heartbeat thread so it updates the license limits with the license server,
     * and waits until it has done so.
     * @throws IOException if the wait is interrupted
     */
    public void forceUpdate()
            throws IOException {
        // Without a license key from the server, this returns at once without waiting.
        if (!StringUtils.isEmpty(onlineModel.getLicenseKey())) {
            getLicenseThread();
            synchronized (heartbeatLock) {
                // This wakes the heartbeat thread from its timed wait. wait() then releases the
                // lock until the thread's finally block notifies after its contact.
                heartbeatLock.notifyAll();
                try {
                    heartbeatLock.wait();
                } catch (InterruptedException e) {
                    throw new IOException("User canceled while waiting to update license limits");
                }
            }
        }
    }

    private KeepAliveThread getLicenseThread() {
        // This uses the same class lock as getLicensePluginModel, so at most one heartbeat thread
        // is started per model.
        synchronized (LicensePluginModel.class) {
            if (_keepAliveThread == null) {
                _keepAliveThread = new KeepAliveThread();
                _keepAliveThread.start();
            }
            return _keepAliveThread;
        }
    }

    private boolean shutdownLicenseThread(final int closeWaitTime) {
        if (_keepAliveThread != null && _keepAliveThread.isAlive()) {
            _keepAliveThread.interrupt();
            try {
                // join(0) waits with no time limit, so a negative closeWaitTime waits until the
                // thread ends.
                _keepAliveThread.join((closeWaitTime < 0) ? 0 : closeWaitTime);
            } catch (InterruptedException e) {
                // don't care
            }
            _keepAliveThread = null;
            return true;
        }
        return false;
    }

    /**
     * Closes the current connection to the license server and discards the session, so that
     * the next call to checkLicense() contacts the server again with the updated Registration.
     */
    public void registrationDidChange() {
        // The old session is closed, and sessionId is cleared so that the next checkLicense
        // contacts the server again.
        if (onlineModel != null) {
            onlineModel.close(sessionId);
        }
        log.info("Creating new OnlineModel because registration did change");
        onlineModel = new OnlineModel(params);
        sessionId = null;
    }


    public class KeepAliveThread extends Thread {

        private KeepAliveThread() {
            super("LicensePlugin KeepaliveThread " + productCode + "/" + sessionId);
            // As a daemon, the heartbeat does not keep the JVM alive. The name records productCode
            // and sessionId as they were at creation.
            setDaemon(true);
        }

        @Override
        public void run() {
            log.info("LicensePluginModel: Started heartbeat thread for product " +
                    productCode + " / session " + sessionId);
            // The heartbeat thread holds heartbeatLock for its whole life and releases it only
            // inside wait(). So forceUpdate can enter only between server contacts.
            synchronized (heartbeatLock) {
                while (true) {
                    try {
                        // wait(0) waits until notified, with no time limit. The finally block
                        // raises heartbeat to at least 30000 ms, so only the first wait can use a
                        // smaller value taken from the server or the offline fallback.
                        heartbeatLock.wait(heartbeat);
                        log.fine("Sending keepalive request");
                        onlineModel.contactServer(sessionId);
                        heartbeat = onlineModel.getHeartbeat();
                        // A successful contact clears any error stored by an earlier heartbeat.
                        setHeartAttack(null);
                    } catch (IOException e) {
                        LicensePluginModel.log.log(Level.FINE,
                                "IOException while running heartbeat, will try again in " + heartbeat + "ms", e);
                    } catch (InvalidLicenseException e) {
                        // A rejected license is stored on the registration, and heartbeats stop
                        // for good.
                        setHeartAttack(e);
                        break;
                    } catch (InterruptedException e) {
                        LicensePluginModel.log.info("heartbeat thread was interrupted; exiting");
                        break;
                    } catch (Exception e) {
                        LicensePluginModel.log.log(Level.SEVERE,
                                "Unexpected exception while sending heartbeat: " + e + ", cancelling heartbeat thread",
                                e);
                        break;
                    } finally {
                        // If the server asks for 10000 ms, the next wait is 30000 ms. notifyAll
                        // runs after every attempt, whether it succeeded or failed, so a
                        // forceUpdate caller is released.
                        heartbeat = Math.max(heartbeat, 30000);
                        heartbeatLock.notifyAll();
                    }
                }

                // Every exit path, including an interrupt from close, sends the disconnect. It
                // then notifies again so that a waiter is not left blocked.
                try {
                    onlineModel.sendServerDisconnect(sessionId);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Failed to send license server disconnect message", e);
                } finally {
                    heartbeatLock.notifyAll();
                }
            }
            log.info("LicensePluginModel: Finished heartbeat thread for product " + productCode + " / session " + sessionId);
        }
    }

    /**
     * Add an order id to the list of offline order ids.
     * @param offlineOrderId the order id
     */
    public static void addOfflineOrderId(final Integer offlineOrderId) {
        addOfflineOrderId(offlineOrderId, null);
    }

    /**
     * Add an order id to the list of offline order ids.
     * @param offlineOrderId            the order id
     * @param replacementMaxReleaseDate the replacement maximum release date.
     *                                  This value can be null, in which case the
     *                                  value in the existing license is used.
     */
    public static void addOfflineOrderId(
            final Integer offlineOrderId,
            @Nullable final Long replacementMaxReleaseDate) {
        offlineOrderIds.put(offlineOrderId, replacementMaxReleaseDate);
    }

    /**
     * Replaces the offline order ids with the given set.
     *
     * @param orderIDs a set of order IDs.
     */
    public void setOfflineOrderIds(final Set<Integer> orderIDs) {
        // All ids are re-added without dates, so any earlier replacement dates are dropped for
        // every model.
        offlineOrderIds.clear();
        for (Integer orderID : orderIDs) {
            addOfflineOrderId(orderID);
        }
    }
}
