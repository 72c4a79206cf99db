/*
 * Sends notification e-mails and manages their settings. Mail settings are stored as a config
 * value under "email_settings" and converted to EmailSettings with Jackson. NotificationSetting,
 * which holds the per-type entries and the preset and device filter lists, is read and saved
 * through the director data service. processNotification hands the work to the thread executor.
 * There, the task looks up the single entry whose label matches the type, chooses its custom
 * subject or a localized default, substitutes the {{...}} tokens and sends the mail through
 * MailManager. Preset, video-loss and display-loss mails go out only when the preset or device MAC
 * is in the configured list.
 */
package com.valleto.common.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.domains.CommonDevice;
import com.valleto.common.domains.EmailSettings;
import com.valleto.common.domains.NotificationSetting;
import com.valleto.common.enums.NotificationType;
import com.valleto.common.helpers.MailManager;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.mail.EmailException;

public class CommonNotificationMailService extends CommonAbstractService {

    public EmailSettings getEmailSettings() {
        // The stored config value is an untyped object. ObjectMapper.convertValue maps its fields
        // onto EmailSettings, and a new mapper is created on every call.
        return new ObjectMapper().convertValue(commonServiceManager.getCommonConfigService().getValue("email_settings"), EmailSettings.class);
    }

    public EmailSettings saveEmailSettings(EmailSettings emailSettings) {
        // Written under the same key that getEmailSettings reads. The argument is returned
        // unchanged.
        commonServiceManager.getCommonConfigService().setValue("email_settings", emailSettings);
        return emailSettings;
    }

    /**
     * Sends using the settings passed in, not the stored ones. The result is a Boolean boxed as
     * Object: mail, IO and SQL failures from MailManager are logged and reported as false instead
     * of being thrown.
     */
    public Object testEmailSettings(EmailSettings emailSettings, String ipAddress, String hostName) {
        String emailMsg = commonServiceManager.getCommonLanguageService().getString("This is a test notification e-mail.");
        String subject = commonServiceManager.getCommonLanguageService().getString("Test notification e-mail");
        // Tokens are replaced so the test mail shows the same {{hostname}}, {{ip}} and
        // {{timestamp}} substitutions as real notifications.
        subject = replaceTokens(subject, ipAddress, hostName);
        emailMsg = replaceTokens(emailMsg, ipAddress, hostName);
        try {
            MailManager.getInstance().sendTestMail(subject, emailMsg, "text/html; charset=UTF-8", emailSettings);
        } catch (EmailException | IOException | SQLException e) {
            commonServiceManager.getLogService().logError("Error while sending test mail ", e);
            return false;
        }
        return true;
    }


    public NotificationSetting getNotificationSettings() {
        return commonServiceManager.getCommonDirectorDataService().getNotificationsSettings();
    }

    public NotificationSetting saveNotificationSettings(NotificationSetting settings) {
        return commonServiceManager.getCommonDirectorDataService().saveNotificationsSettings(settings);
    }

    /**
     * Loads the stored settings and replaces only the notifications list, so the preset, encoder,
     * decoder and other fields are saved back as they were.
     */
    public NotificationSetting saveSubjectLine(List<Map<String, Object>> notifications) {
        NotificationSetting settings = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings();
        settings.setNotifications(notifications);
        return commonServiceManager.getCommonDirectorDataService().saveNotificationsSettings(settings);
    }

    /**
     * The first entry whose "label" equals the enum constant's name decides the result through its
     * "value". If no entry matches, the result is false. For example, an entry with label
     * "VIDEO_LOSS" and value true gives true for NotificationType.VIDEO_LOSS.
     */
    public boolean isNotificationEnabled(NotificationType type) {
        NotificationSetting settings = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings();
        List<Map<String, Object>> notifications = settings.getNotifications();

        for (Map<String, Object> notification : notifications) {
            if (Utils.checkEquals(notification.get("label"), type.name()))
                return Utils.getBoolean(notification.get("value"));
        }

        return false;
    }

    /**
     * Collector that returns the only element of the stream. It throws IllegalStateException when
     * there are zero or several elements. In processNotification, a missing or duplicated label
     * entry therefore stops that notification, and the catch block logs it.
     */
    public static <T> Collector<T, ?, T> toSingleton() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            if (list.size() != 1) {
                throw new IllegalStateException();
            }
            return list.get(0);
        });
    }

    public void processNotification(NotificationType type, String presetName, CommonDevice device, String message, String ipAddress, String hostName) {
        // The work runs on the shared executor, so the caller returns at once and never sees a
        // failure; the anonymous Runnable captures the method's parameters.
        commonServiceManager.getThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Settings are read when the task runs, not when it is queued, so a save in
                // between is picked up.
                EmailSettings mailSettings = getEmailSettings();
                String toMail = mailSettings.getEmailTo();
                String ccMail = mailSettings.getEmailCc();

                String subject = null;
                try {
                    // The body always uses replaceTokens. Only the subjects of the two preset
                    // types have {{presetname}} replaced.
                    String emailMessage = replaceTokens(message, ipAddress, hostName);
                    List<Map<String, Object>> notification = getNotificationSettings().getNotifications();
                    Map<String, Object> map = null;
                    switch (type) {
                        case SYSTEM_START:
                            // The label is compared with the enum value using
                            // checkEqualsIgnoreNullAndCase, and toSingleton requires exactly one
                            // matching entry. Every case below follows this same lookup.
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            // A non-empty customSub overrides the localized default subject.
                            // Otherwise the English text is passed to the language service.
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("System Start Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            // With no device or preset filter, system start mails are sent
                            // whenever this type is processed. Neither this case nor the others
                            // check the entry's "value" flag.
                            MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case SYSTEM_ERROR:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("System Error Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case PRESET_EXECUTE:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Preset Execution Notification");
                            // Preset subjects also substitute the preset name. For example,
                            // "{{presetname}} ran" with preset "Night" becomes "Night ran".
                            subject = replacePresetTokens(subject, ipAddress, hostName, presetName);

                            // The settings are fetched again here. The mail is sent only when
                            // presetName is in the stored presets list, and nothing is sent
                            // otherwise.
                            List<String> presetList = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings().getPresets();
                            if (presetList.contains(presetName))
                                MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case PRESET_ERROR:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Preset Error Notification");
                            subject = replacePresetTokens(subject, ipAddress, hostName, presetName);

                            // Error mails use their own list, getErrorPresets, which is separate
                            // from the execution list.
                            List<String> presetErrorList = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings().getErrorPresets();
                            if (presetErrorList.contains(presetName))
                                MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case LOGIN_FAILURE:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Login Failure Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case INVALID_SECURITY_KEY:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Invalid Security Key Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case DEVICE_DISCONNECTED:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Device Disconnected Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case VIDEO_LOSS:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Video Loss Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            // The mail is sent only when the device's MAC address is in the stored
                            // encoders list. Because device.getMacAddress() is called, this type
                            // needs a non-null device.
                            List<String> encoders = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings().getEncoders();
                            if (encoders.contains(device.getMacAddress()))
                                MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;

                        case DISPLAY_LOSS:
                            map = notification.stream()
                                    .filter(n -> Utils.checkEqualsIgnoreNullAndCase(n.get("label"), type))
                                    .collect(toSingleton());
                            if (!Utils.checkNullEmpty(map.get("customSub")))
                                subject = (String) map.get("customSub");
                            else
                                subject = commonServiceManager.getCommonLanguageService().getString("Display Loss Notification");

                            subject = replaceTokens(subject, ipAddress, hostName);
                            // Display loss filters on the decoders list in the same way. A
                            // non-null device is needed here too.
                            List<String> decoders = commonServiceManager.getCommonDirectorDataService().getNotificationsSettings().getDecoders();
                            if (decoders.contains(device.getMacAddress()))
                                MailManager.getInstance().sendMail(toMail, ccMail, subject, emailMessage, null, null, "text/html; charset=UTF-8");
                            break;
                        // Other notification types send nothing.
                        default:
                            break;
                    }
                } catch (Exception e) {
                    // Every exception is logged here, including IllegalStateException from
                    // toSingleton and MailManager errors, so nothing escapes the executor task.
                    commonServiceManager.getLogService().logError("Error sending mail", e);
                }
            }
        });
    }

    /**
     * Returns text unchanged when it is null or empty. A missing hostName falls back to the local
     * host name, or to "" if that lookup throws, and a missing ip becomes "". {{timestamp}}
     * becomes Date.toString() of the current time. For example, "Up on {{hostname}} at {{ip}}"
     * with host "box" and a null ip gives "Up on box at ".
     */
    private String replaceTokens(String text, String ip, String hostName) {
        if (!Utils.checkNullEmpty(text)) {
            if (Utils.checkNullEmpty(hostName)) {
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    hostName = "";
                    commonServiceManager.getLogService().logError("Error getting system host name ", e);
                }
            }

            if (Utils.checkNullEmpty(ip))
                ip = "";

            text = text.replace("{{hostname}}", hostName);
            text = text.replace("{{ip}}", ip);
            text = text.replace("{{timestamp}}", new Date().toString());
        }
        return text;
    }

    /**
     * Works like replaceTokens and also replaces {{presetname}}. A null or empty preset name is
     * replaced by "", so "Run {{presetname}}" with no preset becomes "Run ".
     */
    private String replacePresetTokens(String text, String ip, String hostName, String presetName) {
        if (!Utils.checkNullEmpty(text)) {
            if (Utils.checkNullEmpty(hostName)) {
                try {
                    hostName = InetAddress.getLocalHost().getHostName();
                } catch (Exception e) {
                    hostName = "";
                    commonServiceManager.getLogService().logError("Error getting system host name ", e);
                }
            }

            if (Utils.checkNullEmpty(ip))
                ip = "";
            // The host name is checked again after the lookup so that an empty result is replaced
            // with "".
            if (Utils.checkNullEmpty(hostName))
                hostName = "";
            if (Utils.checkNullEmpty(presetName))
                presetName = "";


            text = text.replace("{{hostname}}", hostName);
            text = text.replace("{{ip}}", ip);
            text = text.replace("{{presetname}}", presetName);
            text = text.replace("{{timestamp}}", new Date().toString());
        }
        return text;
    }
}
