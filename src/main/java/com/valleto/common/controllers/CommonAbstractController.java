/*
 * Base for the Spark web controllers. It gives them the shared service manager and the reply logic
 * for QR code preset runs, where answerQrExecution picks an HTML image page, a redirect to a
 * control UI, or plain text according to the response's confirmation type.
 */
package com.valleto.common.controllers;

import com.valleto.common.domains.QRCodeButtonExecutionResponse;
import com.valleto.common.helpers.CommonPath;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import spark.Request;
import spark.Response;

public class CommonAbstractController implements CommonPath {

    protected CommonServiceManager getCommonServiceManager() {
        return CommonServiceManager.getInstance();
    }

    /**
     * Answers a QR code's preset run as its confirmation data asks: the confirmation image page
     * (static), a redirect to the confirmation UI (user_interface), or else the success or error text.
     */
    protected Object answerQrExecution(Request req, Response res, QRCodeButtonExecutionResponse response) throws UnsupportedEncodingException {
        getCommonServiceManager().getLogService().logInfo("type: "+response.getType()+"   Error : "+response.getError()+"   preset : "+response.getPresetName());
        String presetName = response.getPresetName();
        String requestUrl = req.url();
        String path = req.uri();
        String baseUrl = requestUrl.substring(0, (requestUrl.length() - path.length()));
        baseUrl= baseUrl.replace("http://", "");
        getCommonServiceManager().getLogService().logInfo(baseUrl);
        if("static".equals(response.getType()))
        {
            res.type("text/html");
            // The image URL ends in success when the response has no error and in error otherwise,
            // and it points at the confirmationImage route.
            return "<html>"
                    + "<img src='/api/v2/public/preset/confirmationImage/"
                    +presetName
                    +"/"+(Utils.checkNullEmpty(response.getError())?"success":"error")+"'>"
                            + "</html>";
        }
        else if ("user_interface".equals(response.getType()))
        {
            String localIp = CommonServiceManager.getInstance().getCommonPresetsService().getLocalIP();
            // The configured local IP is used when it matches the request's host. An empty one
            // falls back to the machine's address, and any other value leaves the request's own
            // host and port in use.
            String ip = Utils.checkNullEmpty(localIp)?SystemInfo.getIPAddress(): Utils.checkEqualsIgnoreNull(localIp, baseUrl)?localIp:baseUrl;
            // Only the case where the configured address matches gets the request's port appended.
            if (Utils.checkEqualsIgnoreNull(localIp, baseUrl))
            {
                ip =  ip +":"+req.port();
            }
            Map <String,Object> data =CommonServiceManager.getInstance().getCommonPresetsService().getPresetConfirmationData(presetName);
            String  url= CommonServiceManager.getInstance().getControlUIExecutionService().generateControlUIUrl(ip, (String)data.get("controlUI"));
            getCommonServiceManager().getLogService().logInfo("URL : "+url);
            // The control UI learns the outcome through the success query parameter.
            if(Utils.checkNullEmpty(response.getError()))
                url+= "?success=true";
            else
                url+="?success=false";

            res.redirect(url);
            return "";
        }
        // Any other confirmation type returns the text buttonExecutionSuccess or the error text.
        return Utils.checkNullEmpty(response.getError())?"buttonExecutionSuccess":response.getError();
    }

}
