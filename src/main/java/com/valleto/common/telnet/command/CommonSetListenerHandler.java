/*
 * Handles the "set listener" command, which starts or stops background listeners that watch a TCP
 * socket or a UDP multicast group for input state messages and run a named preset when a matching
 * state arrives. handle lowercases the first two tokens and runs validate first, then
 * startListening, which depends on the token count that validate checks. startListening builds a
 * ListenerData, starts its receive thread through startTcpListener or startUdpListener and records
 * it in the static dataMap. The receive loops look entries up in dataMap by key, debounce through
 * tsMap and pass matches to processReturnData. processReturnData schedules the preset on the
 * shared executor.
 */
package com.valleto.common.telnet.command;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.domains.ActiveListener;
import com.valleto.common.domains.ListenerData;
import com.valleto.common.domains.ListenerManager;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.helpers.Constants;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The listener registries are static, so every handler instance and every receive thread reads and
 * changes the same entries.
 */
public class CommonSetListenerHandler extends CommonCommandHandler {

    private static Map<String, ListenerData> dataMap = new ConcurrentHashMap<>();
    /**
     * Holds the time of the last accepted notification. The key has no state suffix, so a burst of
     * on and off messages for one device port shares a single debounce window.
     */
    private static Map<String, Long> tsMap = new ConcurrentHashMap<>();
    CommonServiceManager serviceManager = CommonServiceManager.getInstance();

    /**
     * With a SynchronousQueue nothing waits in a queue: each submit either goes to an idle thread
     * or creates a new one, up to 200. Past that the default policy rejects the task, and
     * startTcpListener reports the rejection as "unable to connect".
     */
    private ThreadPoolExecutor threadExecutor = new ThreadPoolExecutor(10, 200,
            300L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());
    /**
     * One receive thread serves every UDP listener on port 9160. Only the error path of
     * startUdpListener sets this back to null, which lets a later call start a new thread.
     */
    private static Future udp9160Future;

    @Override
    public String handle() {
        return this.handle(this.command);
    }

    /**
     * Returns null for the caller to use after validation and a successful start. Otherwise it
     * returns an error text.
     */
    public String handle(String command) throws DataException {
        try {
            LogManager.logInfo("Executing command: " + command);
            // Token layout: [2] notify ip, [3] port, [4] tcp or udp, [5] device ip (UDP only).
            // Then come state, enabled or disabled, device port, preset and an optional delay.
            tokens = this.parseCommand(command);

            //convert command token of command name and action to lower case
            tokens[0] = tokens[0].toLowerCase();
            tokens[1] = tokens[1].toLowerCase();

            String validateStr = this.validate();
            // validate returns null or empty when the tokens are acceptable, and that value sends
            // control to startListening. Any other string is returned to the console as is.
            if (!Utils.checkNullEmpty(validateStr)) {
                return validateStr;
            } else {
                startListening();
            }
            return "set listener success";
        } catch (DataException e) {
            // For a "set listener" command this produces, for example, "set listener error
            // [incomplete]\r", the same form that validate uses.
            return String.format("%s %s error [%s]\r", tokens[0], tokens[1], e.getMessage());
        }
    }

    /**
     * Stores a listener under a key built from the tokens, or removes it. An existing entry with
     * the same key is always stopped before a new one is added, so one key never has two live
     * threads of its own. Any failure is thrown as DataException for handle to format.
     */
    public void startListening() {
        String ip = tokens[2];
        String deviceIp = null;
        int port = Utils.getIntegerValue(tokens[3]);
        Boolean typeUdp = null;
        if (Utils.checkEqualsIgnoreNullAndCase("tcp", tokens[4]) || Utils.checkEqualsIgnoreNullAndCase("udp", tokens[4])) {
            typeUdp = Utils.checkEqualsIgnoreNullAndCase("udp", tokens[4]);
        } else {
            throw new DataException("incorrect connection type");
        }
        String state = null;
        int stateIndex = 5;
        // The device ip token exists only for UDP, so it shifts every later token one place to the
        // right.
        if (typeUdp) {
            deviceIp = tokens[5];
            stateIndex = 6;
        }
        if (Arrays.asList(new String[]{"on", "off", "any"}).contains(tokens[stateIndex].toLowerCase())) {
            state = tokens[stateIndex].toLowerCase();
        } else {
            throw new DataException("incorrect state");
        }
        String preset = null;
        double delay = 0;
        int devicePort = 0;
        boolean start = false;
        if (!Arrays.asList(new String[]{"enabled", "disabled"}).contains(tokens[stateIndex + 1].toLowerCase())) {
            throw new DataException("invalid parameter");
        } else {
            start = Utils.checkEqualsIgnoreNullAndCase(tokens[stateIndex + 1], "enabled");
            // The device port is read before the enable path because it is part of the key even
            // when a listener is being disabled.
            devicePort = Utils.getIntegerValue(tokens[stateIndex + 2]);
        }

        String key = ip + "-" + port + "-" + devicePort;
        if (typeUdp) {
            key = ip + "-" + port + "-" + deviceIp + "-" + devicePort;
        }
        key += "-" + state;

        // Re-enabling a key that is running is refused. In every other case the old entry is
        // stopped, whether this call replaces it or disables it.
        if (dataMap.containsKey(key)) {
            ListenerData listenerData = dataMap.get(key);
            if (listenerData.isRunning() && start) {
                throw new DataException("Duplicate Listener found");
            }
            dataMap.get(key).setRunning(false);

            // Any key containing "-9160-" shares udp9160Future with every other 9160 listener.
            // Cancelling it would stop the thread for all of them, so only the running flag is
            // cleared.
            if (!key.contains("-9160-")) {
                boolean interrupted = dataMap.get(key).getFuture().cancel(true);
                LogManager.logInfo("listener interrupted:" + interrupted);
            } else {
                LogManager.logInfo("set the listener data to running false instead of interrupting:" + key);
            }
        }

        // The disable path also removes the device from ListenerManager when there was no entry in
        // dataMap, and only then reports that no listener was found.
        if (!start) {
            LogManager.logInfo("Removing listener for " + dataMap.get(key));
            if (!dataMap.containsKey(key)) {
                ListenerManager.getInstance().removeListenerManagerDevice(tokens);
                throw new DataException("no active listener found");
            } else {
                dataMap.get(key).setRunning(false);
                dataMap.remove(key);
                //remove from active listener manager if added
                ListenerManager.getInstance().removeListenerManagerDevice(tokens);
            }
        }

        if (start) {
            // validate requires only the device port token, so the preset is checked here. For
            // TCP, stateIndex is 5, so at least 9 tokens are needed. For UDP, stateIndex is 6, so
            // at least 10 are needed.
            if (tokens.length < stateIndex + 4) {
                throw new DataException("incomplete");
            } else {
                preset = tokens[stateIndex + 3];
                Boolean isPresetAvailable = serviceManager.getCommonPresetsService().isPresetAvailable(preset);
                // A null answer from isPresetAvailable counts as available; only an explicit false
                // rejects the preset.
                if (isPresetAvailable != null && !isPresetAvailable) {
                    throw new DataException("preset not found");
                }
                if (tokens.length > stateIndex + 4) {
                    delay = Utils.getDoubleValue(tokens[stateIndex + 4]);
                }
            }
            ListenerData listenerData = new ListenerData();
            listenerData.setState(state);
            listenerData.setPreset(preset);
            listenerData.setRunning(true);
            listenerData.setDevicePort(devicePort);
            // A delay of zero leaves the ListenerData default in place, and processReturnData then
            // runs the preset without waiting.
            if (delay != 0) {
                listenerData.setDelay(delay);
            }
            ActiveListener parsedListener = ListenerManager.getInstance().parseActiveListener(tokens);
            if (typeUdp) {
                listenerData.setUdp(true);
                // The group address is checked only after the ListenerData is built. On a mismatch
                // nothing is started or stored.
                if (!Utils.checkEqualsIgnoreNullAndCase(ip, "239.255.250.250")) {
                    throw new DataException("incorrect udp ip");
                }
                listenerData.setDeviceIp(deviceIp);
                startUdpListener(ip, port, listenerData);
            } else {
                listenerData.setUdp(false);
                startTcpListener(ip, port, listenerData);
            }
            // The entry is stored only after the start method returned, because a failed start
            // throws and skips this line. An entry that was replaced above stays removed.
            dataMap.put(key, listenerData);
            // The saved device file changes only when ListenerManager does not already know an
            // equal listener.
            if (!ListenerManager.getInstance().checkDuplicateListener(parsedListener)) {
                ListenerManager.getInstance().changeSavedDeviceFileforSetListenerManager(tokens);
            }
            LogManager.logDebug("listener Map" + dataMap);
        }
    }

    /**
     * Connects on the caller's thread so that a connection failure reaches the command response.
     * The one-second read timeout bounds any blocking read in listenToTcp.
     */
    private void startTcpListener(String ip, int port, ListenerData listenerData) {
        try {
            final Socket socket = Utils.connectSocket(ip, port);
            socket.setSoTimeout(1000);
            LogManager.logInfo("Listening to tcp ip:" + ip + " port:" + port + " with listener Data:" + listenerData);

            Future taskFuture = threadExecutor.submit(new Callable() {
                @Override
                public Object call() {
                    listenToTcp(socket, ip, port, listenerData);
                    return null;
                }
            });
            // The Future is kept on the ListenerData so that a later disable or replacement can
            // cancel this thread.
            listenerData.setFuture(taskFuture);
        } catch (Exception e) {
            throw new DataException("unable to connect");
        }
    }

    /**
     * Binds a multicast socket to the port and joins the group before any thread starts. A bind or
     * join failure therefore surfaces as "unable to connect".
     */
    private void startUdpListener(String ip, int port, ListenerData listenerData) {
        try {
            final MulticastSocket socket = new MulticastSocket(port);
            socket.joinGroup(Inet4Address.getByName(ip));
            LogManager.logInfo("Listening to udp ip:" + ip + " port:" + port + " with listener Data:" + listenerData);
            // For port 9160 only the first call starts a thread, and that thread keeps the socket
            // opened by the first call. Later calls close their own socket and point their
            // ListenerData at the shared Future. The shared thread finds listeners through
            // dataMap, not through the ListenerData it was started with.
            if (port == 9160) {
                if (udp9160Future == null) {
                    udp9160Future = threadExecutor.submit(new Callable() {
                        @Override
                        public Object call() {
                            listenToUdp9160(socket, ip, 9160, listenerData);
                            return null;
                        }
                    });
                } else {
                    socket.close();
                }
                listenerData.setFuture(udp9160Future);
            } else {
                Future taskFuture = threadExecutor.submit(new Callable() {
                    @Override
                    public Object call() {
                        listenToUdp(socket, ip, port, listenerData);
                        return null;
                    }
                });
                listenerData.setFuture(taskFuture);
            }
        } catch (Exception e) {
            LogManager.logError("error in startUdpListener", e);
            // Clearing the shared Future lets a later call on port 9160 start a new receive
            // thread.
            udp9160Future = null;
            //try the previous entry
            if (!ListenerManager.getInstance().isInitialisation()) {
                // Outside initialisation, the saved 9160 listener is restarted from its dataMap
                // entry. The key is rebuilt in the UDP key format used by startListening. The
                // identity check keeps this from recursing on the listenerData that just failed.
                ActiveListener listener = ListenerManager.getInstance().getActiveUdp9160Listener();
                if (listener != null) {
                    String key = listener.getNotifyAddress() + "-" + listener.getPort() + "-" + listener.getIpAddress() + "-" + listener.getDevicePort()
                            + "-" + Utils.getString(listener.getCondition()).toLowerCase();
                    if (dataMap.get(key) != null && dataMap.get(key) != listenerData) {
                        startUdpListener(listener.getNotifyAddress(), listener.getPort(), dataMap.get(key));
                    }
                }
            }
            throw new DataException("unable to connect");
        }
    }

    /**
     * The message gets its prefix removed, whichever prefix fits the transport. Then its
     * characters are read as a three-character device code, and the fifth character is read as the
     * input state digit. For example, a remainder of "ABC:0" gives code "ABC" and state 0, which
     * means "on".
     */
    private void processReturnData(String str, ListenerData listenerData, String key) {
        if (!listenerData.isUdp() && str.contains("statechange,")) {
            str = str.substring("statechange,".length());
        }

        if (listenerData.isUdp() && str.contains("sensornotify,")) {
            str = str.substring("sensornotify,".length());
        }
        if (str.length() < 5) {
            return;
        }
        int inputState = Utils.getInt("" + str.charAt(4));
        str = str.substring(0, 3);

        // The message is dropped when the code is not in GLOBAL_CACHE_DEVICE_PORT_MAP. It is also
        // dropped when the mapped port differs from the listener's device port, but only for keys
        // without "-9160-". For 9160 keys the receive loop already put the mapped port into the
        // key.
        if (!Constants.GLOBAL_CACHE_DEVICE_PORT_MAP.containsKey(str) || (listenerData.getDevicePort() != Constants.GLOBAL_CACHE_DEVICE_PORT_MAP.get(str)
                && !key.contains("-9160-"))) {
            //the device port is not checked for the 9160 listener
            return;
        }
        // Here any digit other than 0 counts as "off". The receive loops map only 1 to "off" when
        // they build the lookup key.
        String state = inputState == 0 ? "on" : "off";
        if (!(Utils.checkEqualsIgnoreNullAndCase(listenerData.getState(), "any") || Utils.checkEqualsIgnoreNullAndCase(state, listenerData.getState()))) {
            return;
        }

        // With a delay set, a new matching event cancels the preset that is still waiting. The
        // preset then runs once, one full delay after the last event. The interrupt wakes the
        // sleeping task, and its catch block logs it as an error.
        if (dataMap.containsKey(key)
                && !Utils.checkNullEmpty(listenerData.getDelay())
                && listenerData.getPresetFuture() != null) {
            listenerData.getPresetFuture().cancel(true);
        }

        // The preset runs on the executor so that the receive loop can read the next message
        // without waiting.
        Future<Object> presetFuture = threadExecutor.submit(new Callable() {
            @Override
            public Object call() {
                try {
                    if (dataMap.containsKey(key)
                            && !Utils.checkNullEmpty(listenerData.getDelay())) {
                        LogManager.logInfo("Preset command execution is delayed by " + listenerData.getDelay() + " minute/s");
                        // The delay from ListenerData is multiplied by ONE_MIN_TIME_OFFSET, so a
                        // delay of 1.5 waits 1.5 times that offset in milliseconds.
                        Thread.sleep((long) (listenerData.getDelay() * Constants.ONE_MIN_TIME_OFFSET));
                    }

                    // The running flag is checked after the wait, so disabling the listener during
                    // the delay stops the preset from running.
                    if (listenerData.isRunning()) {
                        LogManager.logInfo("Preset: " + listenerData.getPreset() + " executed for Listener " + listenerData.getId());
                        serviceManager.getCommonPresetsService().execute(listenerData.getPreset());
                    } else {
                        LogManager.logInfo("Preset not executed as listener not running");
                    }

                } catch (Exception e) {
                    LogManager.logError("Error executing preset inside set listener", e);
                }
                return null;
            }
        });
        listenerData.setPresetFuture(presetFuture);
    }

    /**
     * Polls the socket instead of blocking: it sleeps SMALL_DELAY whenever no bytes are ready. The
     * loop exits when this thread's own ListenerData stops running. Matches are dispatched through
     * dataMap, so the entries for the received state and for "any" are served, whichever state
     * this thread was started for.
     */
    protected void listenToTcp(Socket socket, String ip, int port, ListenerData listenerData) {
        try {
            while (!Utils.checkNullEmpty(listenerData) && listenerData.isRunning()) {
                if (Utils.checkNullEmpty(socket)) {
                    socket = Utils.connectSocket(ip, port);
                    socket.setSoTimeout(1000);
                }
                InputStream inputStream = socket.getInputStream();
                if (inputStream.available() == 0) {
                    Thread.sleep(Constants.SMALL_DELAY);
                    continue;
                }
                // Reads every byte available at that moment as one message.
                byte[] data = new byte[inputStream.available()];
                inputStream.read(data);
                String str = new String(data);
                String recStr = new String(data);
                if (!Utils.checkNullEmpty(str)) {
                    if (listenerData.isRunning()) {
                        // The TCP key has no state suffix. The state for the lookup comes from the
                        // message itself.
                        String key = ip + "-" + port + "-" + listenerData.getDevicePort();
                        // The message is skipped unless it starts with "statechange," and has at
                        // least five more characters, so charAt(4) below is within range.
                        if (!recStr.startsWith("statechange,") || recStr.length() < "statechange,".length() + 5) {
                            continue;
                        }
                        recStr = recStr.substring("statechange,".length());
                        if (tsMap.containsKey(key)) {
                            long lastNotification = tsMap.get(key).longValue();
                            // The "debounce" config value is a window in milliseconds. For
                            // example, with 500, a message 300 ms after the last accepted one for
                            // this key is skipped, and the timestamp is not moved.
                            if (System.currentTimeMillis() - lastNotification < Utils.getInt(serviceManager.getCommonConfigService().getStringValue("debounce"))) {
                                continue;
                            } else {
                                tsMap.put(key, System.currentTimeMillis());
                            }
                        } else {
                            tsMap.put(key, System.currentTimeMillis());
                        }
                        int inputState = Utils.getInt("" + recStr.charAt(4));
                        String state = null;
                        // Only 0 and 1 give a state. Any other digit leaves "null" in the key,
                        // which matches only the "any" entry.
                        if (inputState == 0) {
                            state = "on";
                        } else if (inputState == 1) {
                            state = "off";
                        }
                        String completeKey = key + "-" + state;
                        ListenerData stateListenerData = dataMap.get(completeKey);
                        if (stateListenerData != null) {
                            // The full received text is passed on, because processReturnData needs
                            // the device code that follows the prefix.
                            processReturnData(str, stateListenerData, completeKey);
                        }

                        //also process for key+any
                        String anyKey = key + "-any";
                        ListenerData anyListenerData = dataMap.get(anyKey);
                        if (anyListenerData != null) {
                            LogManager.logInfo("State received on udp key:" + anyKey + " = " + str + " on listener: " + anyListenerData.getId());
                            processReturnData(str, anyListenerData, anyKey);
                        }
                    } else {
                        socket.close();
                        socket = null;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.logError("Error in tcpListener at ip:" + ip + " port:" + port, e);
            // the listener no longer listens, so it may be enabled again
            listenerData.setRunning(false);
            try {
                Thread.sleep(Constants.LONG_DELAY);
            } catch (InterruptedException ex) {
            }
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {
            }
            socket = null;
        }
    }

    /**
     * Blocks in receive for each datagram. Each listener on a port other than 9160 has its own
     * socket and thread. The payload is copied using the packet offset and length, so bytes from
     * an earlier, longer datagram in the buffer are not included.
     */
    protected void listenToUdp(MulticastSocket socket, String ip, int port, ListenerData listenerData) {
        try {
            String str = "";
            if (Utils.checkNullEmpty(socket)) {
                socket = new MulticastSocket(port);
                socket.joinGroup(Inet4Address.getByName(ip));
            }

            while (!Utils.checkNullEmpty(listenerData) && listenerData.isRunning()) {
                byte[] inData = new byte[1024];

                DatagramPacket receivePacket = new DatagramPacket(inData, inData.length);
                LogManager.logInfo("Set Listener listening");
                socket.receive(receivePacket);

                byte[] byteData = new byte[receivePacket.getLength()];

                System.arraycopy(receivePacket.getData(),
                        receivePacket.getOffset(), byteData, 0, receivePacket.getLength());

                str = new String(byteData);
                String recStr = new String(byteData);

                if (!Utils.checkNullEmpty(str)) {
                    if (listenerData.isRunning()) {

                        LogManager.logInfo("State received on udp ip:" + ip + ", port:" + port + " =" + str);
                        // The UDP key uses the device ip stored on the listener, not the sender's
                        // address.
                        String key = ip + "-" + port + "-" + listenerData.getDeviceIp() + "-" + listenerData.getDevicePort();

                        if (str.contains("sensornotify,")) {
                            recStr = recStr.substring("sensornotify,".length());
                        }

                        if (recStr.length() < 5) {
                            return;
                        }
                        // This debounces the same way as the TCP loop and shares tsMap with it,
                        // under the UDP key format.
                        if (tsMap.containsKey(key)) {
                            long lastNotification = tsMap.get(key).longValue();
                            if (System.currentTimeMillis() - lastNotification < Utils.getInt(serviceManager.getCommonConfigService().getStringValue("debounce"))) {
                                continue;
                            } else {
                                tsMap.put(key, System.currentTimeMillis());
                            }
                        } else {
                            tsMap.put(key, System.currentTimeMillis());
                        }
                        int inputState = Utils.getInt(recStr.charAt(4) + "");
                        String state = null;
                        if (inputState == 0) {
                            state = "on";
                        } else if (inputState == 1) {
                            state = "off";
                        }
                        String completeKey = key + "-" + state;
                        String anyKey = key + "-any";

                        LogManager.logInfo("State received on udp key:" + completeKey + " = " + str);
                        listenerData = dataMap.get(completeKey);
                        if (listenerData != null) {
                            processReturnData(str, listenerData, completeKey);
                        }

                        //also process for key+any
                        ListenerData anyListenerData = dataMap.get(anyKey);
                        if (anyListenerData != null) {
                            LogManager.logInfo("State received on udp key:" + anyKey + " = " + str + " on listener: " + anyListenerData.getId());
                            processReturnData(str, anyListenerData, anyKey);
                        }
                    } else {
                        socket.close();
                        socket = null;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.logError("Error in udpListener at ip:" + ip + " port:" + port, e);
            try {
                Thread.sleep(Constants.LONG_DELAY);
            } catch (InterruptedException ex) {
            }
        } finally {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    /**
     * Loops until an exception occurs. The running flag is never checked. Each datagram's source
     * address takes the place of the device ip, so one socket on port 9160 serves every device.
     */
    protected void listenToUdp9160(MulticastSocket socket, String ip, int port, ListenerData listenerData) {
        try {
            String str = "";
            if (Utils.checkNullEmpty(socket)) {
                socket = new MulticastSocket(port);
                socket.joinGroup(Inet4Address.getByName(ip));
            }

            while (true) {
                byte[] inData = new byte[1024];

                DatagramPacket receivePacket = new DatagramPacket(inData, inData.length);
                LogManager.logInfo("Set Listener listening on 9160");
                socket.receive(receivePacket);
                String packetAddress = receivePacket.getAddress().getHostAddress();
                byte[] byteData = new byte[receivePacket.getLength()];

                System.arraycopy(receivePacket.getData(),
                        receivePacket.getOffset(), byteData, 0, receivePacket.getLength());

                str = new String(byteData);
                String recStr = new String(byteData);
                String state = null;

                String partialKey = ip + "-" + port + "-" + packetAddress;
                if (!Utils.checkNullEmpty(str)) {
                    LogManager.logInfo("State received on udp key:" + partialKey + " = " + str);
                    if (str.contains("sensornotify,")) {
                        recStr = recStr.substring("sensornotify,".length());
                    }

                    if (recStr.length() < 5) {
                        continue;
                    }

                    int inputState = Utils.getInt(recStr.charAt(4) + "");
                    if (inputState == 0) {
                        state = "on";
                    } else if (inputState == 1) {
                        state = "off";
                    }

                    //remove the device id
                    recStr = recStr.substring(0, 3);

                    // The debounce key covers the sender and the mapped device port. When the code
                    // is not in the map, "null" takes the place of the port.
                    String debounceKey = partialKey + "-" + Constants.GLOBAL_CACHE_DEVICE_PORT_MAP.get(recStr);

                    if (tsMap.containsKey(debounceKey)) {
                        long lastNotification = tsMap.get(debounceKey).longValue();
                        if (System.currentTimeMillis() - lastNotification < Utils.getInt(serviceManager.getCommonConfigService().getStringValue("debounce"))) {
                            continue;
                        } else {
                            tsMap.put(debounceKey, System.currentTimeMillis());
                        }
                    } else {
                        tsMap.put(debounceKey, System.currentTimeMillis());
                    }

                    String completeKey = partialKey + "-" + Constants.GLOBAL_CACHE_DEVICE_PORT_MAP.get(recStr) + "-" + state;
                    String anyKey = partialKey + "-" + Constants.GLOBAL_CACHE_DEVICE_PORT_MAP.get(recStr) + "-any";

                    LogManager.logInfo("State received on udp key:" + completeKey + " = " + str);
                    listenerData = dataMap.get(completeKey);
                    if (listenerData != null) {
                        LogManager.logInfo("State received on udp key:" + completeKey + " = " + str + " on listener: " + listenerData.getId());
                        processReturnData(str, listenerData, completeKey);
                    }

                    //also process for key+any
                    ListenerData anyListenerData = dataMap.get(anyKey);
                    if (anyListenerData != null) {
                        LogManager.logInfo("State received on udp key:" + anyKey + " = " + str + " on listener: " + anyListenerData.getId());
                        processReturnData(str, anyListenerData, anyKey);
                    }
                }
            }
        } catch (Exception e) {
            LogManager.logError("Error in udpListener at ip:" + ip + " port:" + port, e);
            try {
                Thread.sleep(Constants.LONG_DELAY);
            } catch (InterruptedException ex) {
            }
        } finally {
            if (socket != null) {
                socket.close();
                socket = null;
            }
        }
    }

    @Override
    public String validate() {
        String validStr = null;
        // UDP commands carry the extra device ip token, so the device port sits at index 8 instead
        // of 7.
        boolean udp = tokens.length > 4 && Utils.checkEqualsIgnoreNullAndCase(tokens[4], "udp");
        int devicePortIndex = udp ? 8 : 7;
        if (tokens.length <= devicePortIndex) {
            validStr = "set listener error [incomplete]\r";
        } else {
            int port = Utils.getInt(tokens[3]);
            Integer[] invalidPorts = {100, 4999, 5000, 6969, 6970, 6980, 9131, 9132,
                9150, 9151, 9152, 9153, 10001, 10002, 10003, 10004, 65535};
            // The group address is accepted only with port 9160. Any other notify ip must use a
            // port from 100 to 65535 that is not in invalidPorts. Since 100 and 65535 are in the
            // list, this leaves 101 to 65534.
            if (Utils.checkEqualsIgnoreNullAndCase(tokens[2], "239.255.250.250")) {
                if (Utils.getInt(tokens[3]) != 9160) {
                    validStr = "set listener error [reserved notify port]\r";
                }
            } else if (Arrays.asList(invalidPorts).indexOf(port) != -1 || port < 100 || port > 65535) {
                validStr = "set listener error [reserved notify port]\r";
            }
            // This check runs after the port check and overwrites its message, so when both fail
            // the device port error is the one returned.
            if (Utils.getInt(tokens[devicePortIndex]) < 0 || Utils.getInt(tokens[devicePortIndex]) > 7) {
                validStr = "set listener error [invalid device port]\r";
            }
        }
        return validStr;
    }
}
