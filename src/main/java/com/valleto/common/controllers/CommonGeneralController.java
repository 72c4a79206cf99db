/*
 * Registers the shared HTTP routes with Spark as soon as it is constructed, so creating an
 * instance is what wires them up. Most routes return service results rendered by JsonTransformer.
 * The image, favicon and QR code routes write bytes straight to the servlet output stream or
 * return them as the body. The preset QR routes check a security key, run the preset and answer
 * through answerQrExecution. Routes that read files resolve names against a fixed base folder and
 * halt with 404 when a name leads outside it.
 */
package com.valleto.common.controllers;

import com.valleto.common.domains.ListenerManager;
import com.valleto.common.domains.QRCodeButtonExecutionResponse;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.util.Utils;
import com.valleto.controlui.ControlUIController;

import java.io.File;

import javax.servlet.http.HttpServletResponse;

import spark.Route;
import spark.Spark;

public class CommonGeneralController extends CommonAbstractController {

    public CommonGeneralController() {

        Spark.get("/api/v2/public/common/license",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().getLicenseDetails(), new JsonTransformer());

        Spark.get("/api/v2/controlUI/presets",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().getPresetNames(), new JsonTransformer());

        Spark.get("/api/v2/controlUI/deviceGroupNames",
                (req, res) -> getCommonServiceManager().getCommonGroupService().getGroupNames(req), new JsonTransformer());

        Spark.get("/api/v2/controlUI/devices/:deviceGroup",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().getDevices(req.params("deviceGroup")), new JsonTransformer());

        Spark.get("/api/v2/public/common/devices/:deviceName/previewUrl",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().getDevicePreviewUrl(req.params("deviceName")), new JsonTransformer());

        Spark.get("/api/v2/common/userVariables",
                (req, res) -> getCommonServiceManager().getControlUIService().getVarNames(), new JsonTransformer());

        Spark.get("/api/v2/public/common/layout/config",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().getLayout(), new JsonTransformer()
        );

        Spark.get("/api/v2/public/common/custom/images",
                (req, res) -> getCommonServiceManager().getControlUIExecutionService().logoNameList(), new JsonTransformer()
        );

        Spark.get("/api/v2/public/common/images/:dir/:imageName",
                (req, res) -> {

                    File homeDir = new File(getCommonServiceManager().getCommonConfigService().getHomeDir());
                    // Images are read only from the custom folder under the home directory.
                    String dirPath = homeDir.getAbsolutePath() + File.separator + "custom";
                    String imageName = req.params(":imageName");
                    File baseDir = new File(dirPath).getCanonicalFile();
                    // Canonical paths collapse .. and symbolic links, so a name like ../x resolves
                    // outside the folder and is refused below.
                    File imageFile = new File(baseDir, imageName).getCanonicalFile();
                    // Spark.halt throws, so a refused name never reaches the write below. A name
                    // that resolves to the folder itself is refused too.
                    if (!imageFile.toPath().startsWith(baseDir.toPath()) || imageFile.equals(baseDir)) {
                        Spark.halt(404);
                    }
                    HttpServletResponse raw = res.raw();
                    // Every image is sent as an attachment named image.png, whatever its real name
                    // or format.
                    res.header("Content-Disposition", "attachment; filename=image.png");
                    raw.getOutputStream().write(getCommonServiceManager().getControlUIExecutionService().fetchLogoImage(dirPath,imageName));
                    raw.getOutputStream().flush();
                    raw.getOutputStream().close();

                    return raw;
                }
        );

        Spark.get("/api/v2/public/common/qrcode" , (req,res) -> {

            String url = req.queryParams("url");
            // The size parameter uses 150 as its default value.
            int size = Utils.getInt(req.queryParams("size"), 150);
            System.out.println(url);
            System.out.println(size);
            res.raw().setContentType("image/jpg");
            res.raw().setHeader("Content-Disposition", "attachment; filename=qrcode.jpg");
            // The returned value becomes the response body, sent as a JPEG attachment.
            return getCommonServiceManager().getControlUIExecutionService().generateQrCode(url,size);

        });

        /*
        Get favicon image.
         */
        Spark.get("/api/v2/public/common/favicon",
                (req, res) -> {
                    File customDir = new File(getCommonServiceManager().getCommonConfigService().getHomeDir() + File.separator + "custom");
                    File customFile = new File(getCommonServiceManager().getCommonConfigService().getHomeDir() + File.separator + "custom" + File.separator + "favicon.ico");
                    HttpServletResponse raw = res.raw();
                    res.header("Content-Disposition", "attachment; filename=favicon.ico");
                    // A favicon.ico placed in the custom folder replaces the built-in one from the
                    // config service.
                    if(customFile.exists()) {
                        raw.getOutputStream().write(Utils.getImage(customDir, "favicon.ico"));
                    } else {
                        raw.getOutputStream().write(getCommonServiceManager().getCommonConfigService().getFavicon());
                    }
                    raw.getOutputStream().flush();
                    raw.getOutputStream().close();

                    return raw;
                }
        );

        /*
        Run the preset of a preset QR code and answer as its confirmation data asks.
         */
        Route presetQr = (req, res) -> {
            // On the keyless route the key is null, which leaves isValidSecurityKey to decide. A
            // refused key ends the request with 403 and invalidKey before the preset runs.
            if (!getCommonServiceManager().getCommonSecurityKeyService().isValidSecurityKey(req.params("key"), ControlUIController.getRemoteAddr(req.raw()), req.host())) {
                Spark.halt(403, "invalidKey");
            }
            String presetName = req.params("preset");
            String result = getCommonServiceManager().getCommonPresetsService().executePreset(presetName);
            QRCodeButtonExecutionResponse response = new QRCodeButtonExecutionResponse();
            // A result ending in success counts as success; any other result becomes the error
            // shown in the confirmation.
            response.setError(result.endsWith("success") ? null : result);
            response.setPresetName(presetName);
            // The preset's confirmation setting, such as static or user_interface, chooses how
            // answerQrExecution replies.
            response.setType(Utils.getString(getCommonServiceManager().getCommonPresetsService().getPresetConfirmationData(presetName).get("confirmation")));
            return answerQrExecution(req, res, response);
        };
        // Both paths share one route, so the key segment is optional in the URL.
        Spark.get("/api/v2/public/preset/qr/:preset", presetQr);
        Spark.get("/api/v2/public/preset/qr/:preset/:key", presetQr);

        Spark.get("/api/v2/public/preset/confirmationImage/:preset/:type",
                (req, res) -> {
                    File baseDir = new File(getCommonServiceManager().getCommonPresetsService().getPresetsQRResultsDir()).getCanonicalFile();
                    File presetDir = new File(baseDir, req.params("preset")).getCanonicalFile();
                    // Only a direct child folder of the results folder is accepted. A preset name
                    // of .. or a/b therefore yields no image and a 404.
                    byte[] image = baseDir.equals(presetDir.getParentFile()) && presetDir.isDirectory()
                            ? getCommonServiceManager().getCommonPresetsService().getPresetConfirmationImage(presetDir.getName(), req.params("type")) : null;
                    if (image == null) {
                        // A missing image for the requested type also ends in 404.
                        Spark.halt(404);
                    }
                    HttpServletResponse raw = res.raw();
                    res.header("Content-Disposition", "attachment; filename=image.png");
                    raw.getOutputStream().write(image);
                    raw.getOutputStream().flush();
                    raw.getOutputStream().close();

                    return raw;
                }
        );

        Spark.get("/api/v2/controlUI/analyticsButtonTypes",
                (req, res) -> getCommonServiceManager().getCommonDirectorDataService().getAllAnalyticsButtonTypes(), new JsonTransformer());

        // Saves the analytics button type named in the path and returns the service's result as
        // JSON.
        Spark.post("/api/v2/controlUI/analyticsButtonTypes/:analyticsButtonType",
                (req, res) -> {
                    String analyticsButtonType = req.params("analyticsButtonType");
                    return getCommonServiceManager().getCommonDirectorDataService().saveAnalyticsButtonType(analyticsButtonType);
                }, new JsonTransformer()
        );


        Spark.get("/api/v2/fetchListeners",
                (req, res) -> ListenerManager.getInstance().getListenerManagerDevices(), new JsonTransformer());

    }

}
