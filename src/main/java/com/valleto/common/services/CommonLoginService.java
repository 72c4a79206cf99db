/*
 * Keeps an in-memory table that maps each web session id to a SessionInfo holding the user name,
 * client IP and last-activity time. login checks the credentials, records the session and returns
 * the user record. logout drops the entry, and getCurrentUser turns a session into a User.
 * checkCurrentSession and getActiveUsers apply the configured "inactiveSessionTimeout" in minutes:
 * they refresh live entries and evict expired ones, and a negative timeout turns expiry off. The
 * same synchronized map is handed to callers through getSessionIdNameMap.
 */
package com.valleto.common.services;

import com.valleto.common.domains.User;
import com.valleto.common.exceptions.AccessDeniedException;
import com.valleto.common.helpers.Constants;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.SessionInfo;
import com.valleto.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import spark.Request;

public class CommonLoginService extends CommonAbstractService {

    /**
     * Keyed by the Spark session id. Values are changed in place by checkCurrentSession, which
     * updates lastActive. The synchronizedMap wrapper locks each single get, put or remove, but
     * iterating it requires holding the map's own lock, as getActiveUsers does.
     */
    private Map<String, SessionInfo> sessionIdNameMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * Returns the live map, not a copy, so anything a caller puts or removes is seen by every
     * method here.
     */
    public Map<String, SessionInfo> getSessionIdNameMap() {
        return sessionIdNameMap;
    }


    /**
     * Returns null when the request's session has no entry. The stored user name is looked up
     * again on each call, and the timeout is neither checked nor refreshed here.
     */
    public User getCurrentUser(Request request) throws AccessDeniedException {
        SessionInfo sessionIfo = sessionIdNameMap.get(request.session().id());
        if (sessionIfo != null)
            return commonServiceManager.getCommonDirectorDataService().findUserByUserName(sessionIfo.getUser());
        return null;
    }

    public RestUser login(String username, String password, Request request) {

        // When the credentials fail, nothing is stored and the method falls through to return
        // null.
        boolean isValidUser = commonServiceManager.getCommonUserService().validateUsernamePassword(username, password);
        if (isValidUser) {
            SessionInfo sessionInfo = new SessionInfo();
            sessionInfo.setUser(username);
            sessionInfo.setLastActive(System.currentTimeMillis());
            // The IP recorded here is what getActiveUsers later reports for this session.
            sessionInfo.setIp(request.ip());
            // The session is recorded before the user is fetched. If that fetch throws, the entry
            // is removed again and null is returned.
            sessionIdNameMap.put(request.session().id(), sessionInfo);

            try {
                return commonServiceManager.getCommonUserService().getUserByUsername(username);
            } catch (AccessDeniedException e) {
                sessionIdNameMap.remove(request.session().id());
                commonServiceManager.getLogService().logDebug("Error in login", e);
            }

        }

        // Null covers both rejected credentials and a failed user lookup.
        return null;
    }

    public boolean logout(Request req) {
        // Returns true in every case, including a null request, a null session or a session that
        // was never logged in.
        if (req != null && req.session() != null && sessionIdNameMap.containsKey(req.session().id())) {
            sessionIdNameMap.remove(req.session().id());
        }
        return true;
    }


    public List<Map<String, Object>> getActiveUsers() {
        List<Map<String, Object>> activeUsers = new ArrayList<>();
        // Read once per call. The value is in minutes, and a negative value means no session is
        // expired by this method.
        Long sessionInactiveTimeoutInMinutes = commonServiceManager.getCommonConfigService().getLongValue("inactiveSessionTimeout");
        List<String> inactiveSessionList = new ArrayList<>();

        try {
            // The lock on the synchronized map is held while walking its key set so that
            // concurrent puts or removes cannot break the iteration.
            synchronized (sessionIdNameMap) {
            for (String sessionId : sessionIdNameMap.keySet()) {
                SessionInfo sessionInfo = sessionIdNameMap.get(sessionId);
                // A gap strictly greater than the timeout counts as expired, which matches
                // checkCurrentSession. For example, with a timeout of 10, a session idle for 11
                // minutes is collected for removal.
                if (sessionInactiveTimeoutInMinutes >= 0 && ((System.currentTimeMillis() - sessionInfo.getLastActive()) > (sessionInactiveTimeoutInMinutes * Constants.ONE_MIN_TIME_OFFSET))) {
                    // Expired ids are only collected here and removed after the loop, because
                    // removing entries while iterating the keySet would fail.
                    inactiveSessionList.add(sessionId);
                } else {
                    // Each live session is reported as a map with the keys user, ip and lastActive
                    // (epoch milliseconds).
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("user", sessionInfo.getUser());
                    map.put("ip", sessionInfo.getIp());
                    map.put("lastActive", sessionInfo.getLastActive());
                    activeUsers.add(map);
                }
            }
            }
            if (!Utils.checkNullEmpty(inactiveSessionList)) {
                for (String inactiveSessionId : inactiveSessionList) {
                    sessionIdNameMap.remove(inactiveSessionId);
                }
            }
        } catch (Exception e) {
            // On any exception, the error is logged and the sessions gathered so far are returned.
            commonServiceManager.getLogService().logError("Error fetching active users", e);
        }
        return activeUsers;
    }


    /**
     * A valid session has its lastActive set to now, which slides its expiry window forward. An
     * expired session is removed, so later checks for that id also return false.
     */
    public boolean checkCurrentSession(String sessionId) {
        if (sessionIdNameMap.containsKey(sessionId)) {
            SessionInfo sessionInfo = sessionIdNameMap.get(sessionId);
            if (!Utils.checkNullEmpty(sessionInfo)) {
                Long sessionInactiveTimeoutInMinutes = commonServiceManager.getCommonConfigService().getLongValue("inactiveSessionTimeout");
                // With a negative timeout, every known session stays valid and is still refreshed.
                if (sessionInactiveTimeoutInMinutes < 0) {
                    sessionInfo.setLastActive(System.currentTimeMillis());
                    return true;
                } else {
                    // A gap exactly equal to the timeout still counts as active. For example, 30
                    // minutes gives 30 * 60000 = 1,800,000 ms.
                    if ((System.currentTimeMillis() - sessionInfo.getLastActive()) <= (sessionInactiveTimeoutInMinutes * Constants.ONE_MIN_TIME_OFFSET)) {
                        sessionInfo.setLastActive(System.currentTimeMillis());
                        return true;
                    } else {
                        sessionIdNameMap.remove(sessionId);
                        return false;
                    }
                }
            } else {
                // When Utils.checkNullEmpty rejects the stored SessionInfo, false is returned and
                // the entry is left in the map.
                return false;
            }
        } else {
            return false;
        }
    }
}
