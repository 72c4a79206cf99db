/*
 * Jetty WebSocket endpoint that adds each new session to the broadcast service's shared session
 * map under a generated name such as "User1" or "User2", and removes it when the session closes;
 * incoming text is ignored.
 */
package com.valleto.common.helpers;

import com.valleto.common.services.CommonBroadcastService;
import com.valleto.common.services.CommonServiceManager;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

@WebSocket
public class WebSocketHandler {
    
    @OnWebSocketConnect
    public void onConnect(Session user) throws Exception {
        String username;
        // The counter is a plain static int, so the class lock keeps concurrent connects from
        // getting the same number.
        synchronized (CommonBroadcastService.class) {
            username = "User" + CommonBroadcastService.nextUserNumber++; // Session的用户名
        }
        // Only sessions in this map receive the broadcast service's notices.
        CommonServiceManager.getInstance().getCommonBroadcastService().getActiveSessionMap().put(user, username);
    } 

    @OnWebSocketClose
    public void onClose(Session user, int statusCode, String reason) {
        CommonServiceManager.getInstance().getCommonBroadcastService().getActiveSessionMap().remove(user);
    }

    @OnWebSocketMessage
    public void onMessage(Session user, String message) {
    }
    
}
