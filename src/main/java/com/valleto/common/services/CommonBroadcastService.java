/*
 * Pushes change notices to every open WebSocket client. Callers only raise flags. A background
 * thread started by start() checks them every Constants.BROADCAST_DELAY and, for each raised flag,
 * sends a small JSON object such as {"valueChanged":"true"} to each open session in
 * activeSessionMap, which WebSocketHandler fills and empties. Raises between two passes merge into
 * one message. start() also schedules a timer that raises the control-UI flag every 30 seconds and
 * maps the /broadcast endpoint.
 */
package com.valleto.common.services;

import com.valleto.common.helpers.Constants;
import com.valleto.common.helpers.WebSocketHandler;
import com.valleto.common.util.LogManager;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONObject;

import spark.Spark;

public class CommonBroadcastService extends CommonAbstractService {

    /**
     * Concurrent map, since handler threads add and remove sessions while the poll thread iterates
     * over them.
     */
    private Map<Session, String> activeSessionMap = new ConcurrentHashMap<>();
    /**
     * Incremented only while holding the class lock in WebSocketHandler.
     */
    public static int nextUserNumber = 1;
    private static boolean threadRunning = true;

    /**
     * Volatile so the poll thread sees flags set from other threads without locking.
     */
    private static volatile boolean eventPending = false;
    private static volatile boolean previewChangedEventPending = false;
    private static volatile boolean controlUIEventPending = false;
    private static volatile boolean errorEncountered = false;
    private static volatile boolean listenerUpdated = false;

    public void start() {
        startUpdateData();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                broadcastControlUIChanged();
            }
        };
        Timer timer = new Timer("controlUITimer");

        // First run after 1 ms, then every 30000 ms, so clients get controlUIChanged at least
        // about every 30 seconds plus up to one poll delay.
        timer.schedule(task, 1L, 30000L);

// Idle timeout of one day
        Spark.webSocketIdleTimeoutMillis(86400000);
        // Spark needs WebSocket routes mapped before the server is initialised, so this must
        // precede init().
        Spark.webSocket("/broadcast", WebSocketHandler.class);
        Spark.init();

    }

    private void startUpdateData() {
        Runnable taskRunnable = new Runnable() {
            @Override
            public void run() {
                while (threadRunning) {
                    executeTasks();

                    try {
                        // A flag raised just after a pass waits up to one BROADCAST_DELAY before
                        // being sent.
                        Thread.sleep(Constants.BROADCAST_DELAY);
                    } catch (InterruptedException ex) {
                        CommonLogService.getInstance().logInfo("Update thread broken");
                        // An interrupt ends the loop for good; no further notices are sent.
                        break;
                    }
                }
            }
        };
        new Thread(taskRunnable).start();
    }

    public void broadcastMessage() {
        eventPending = true;
    }

    public void broadcastPreviewChanged() {
        previewChangedEventPending = true;
    }

    public void broadcastControlUIChanged() {
        controlUIEventPending = true;
    }

    /**
     * Unlike the other raisers this stores the given value, and executeTasks never clears it, so
     * while it is true every pass resends errorEncountered until it is called with false.
     */
    public void broadcastLowLevelError(boolean errorEncountered) {
        CommonBroadcastService.errorEncountered = errorEncountered;

    }

    public void broadcastUpdatedListener() {
        listenerUpdated = true;
    }

    private void executeTasks() {
        if (eventPending) {

            eventPending = false;
            // A failed send to one session is logged and the remaining sessions still get the
            // message.
            activeSessionMap.keySet().stream().filter((session) -> (session.isOpen())).forEach((session) -> {
                try {
                    session.getRemote().sendString(String.valueOf(new JSONObject()
                            .put("valueChanged", "true")));
                } catch (Exception e) {
                    CommonLogService.getInstance().logError("Error in broadcast event ", e);
                    e.printStackTrace();
                }
            });
        }

        if (previewChangedEventPending) {

            previewChangedEventPending = false;
            activeSessionMap.keySet().stream().filter((session) -> (session.isOpen())).forEach((session) -> {
                try {
                    session.getRemote().sendString(String.valueOf(new JSONObject()
                            .put("previewCacheChanged", "true")));
                } catch (Exception e) {
                    CommonLogService.getInstance().logError("Error in preview cache broadcast event ", e);
                    e.printStackTrace();
                }
            });
        }

        if (controlUIEventPending) {

            controlUIEventPending = false;
            activeSessionMap.keySet().stream().filter((session) -> (session.isOpen())).forEach((session) -> {
                try {
                    session.getRemote().sendString(String.valueOf(new JSONObject()
                            .put("controlUIChanged", "true")));
                } catch (Exception e) {
                    CommonLogService.getInstance().logError("Error in control ui broadcast event ", e);
                    e.printStackTrace();
                }
            });
        }

        // Not cleared here, so this block repeats on every pass while the flag stays true.
        if (errorEncountered) {
            CommonLogService.getInstance().logDebug("lowlevel api connection broken communicate to client");
            activeSessionMap.keySet().stream().filter((session) -> (session.isOpen())).forEach((session) -> {
                try {

                    session.getRemote().sendString(String.valueOf(new JSONObject()
                            .put("errorEncountered", "true")));
                } catch (Exception e) {
                    CommonLogService.getInstance().logError("Error in broadcast event ", e);
                    e.printStackTrace();
                }
            });

        }
        if (listenerUpdated) {
            LogManager.logDebug("Active Listener updated");
            // Cleared before sending, as above, so a raise during the send is kept for the next pass.
            listenerUpdated = false;

            activeSessionMap.keySet().stream().filter((session) -> (session.isOpen())).forEach((session) -> {
                try {
                    // Clients receive the key spelled exactly as written here, so listeners must
                    // match "listnerUpdated".
                    session.getRemote().sendString(String.valueOf(new JSONObject()
                            .put("listnerUpdated", "true")));
                } catch (Exception e) {
                    LogManager.logError("Error in broadcast event ", e);
                }
            });

        }
    }

    /**
     * Returns the live map, not a copy; WebSocketHandler adds and removes entries through it.
     */
    public Map<Session, String> getActiveSessionMap() {
        return activeSessionMap;
    }

}
