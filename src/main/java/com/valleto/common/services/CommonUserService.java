/*
 * Converts between stored User records and RestUser views and handles listing, saving and deleting
 * users and checking passwords, delegating storage to the director data service and session lookup
 * to the login service through commonServiceManager. Each method that returns RestUser objects
 * builds them with toRestUser, which adds group details only when the config is not in
 * control-UI-only mode. Passwords are encoded with User.encodePassword before saving, and a
 * successful login re-saves a stored password that User.isHashed reports as not hashed.
 */
package com.valleto.common.services;

import com.valleto.common.domains.User;
import com.valleto.common.exceptions.AccessDeniedException;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.rest.RestGroup;
import com.valleto.common.rest.RestUser;
import com.valleto.common.util.SortableStrings;
import com.valleto.common.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import spark.Request;

public class CommonUserService extends CommonAbstractService {






    public List<RestUser> getAllUsers() throws AccessDeniedException {

        List<User> users = commonServiceManager.getCommonDirectorDataService().getAllUsers();
        return toRestList(users);
    }


    /**
     * Builds a new User from the request rather than loading the stored one, so only the fields
     * set here reach saveUser; a null or empty password is left unset, and each group is reduced
     * to its id.
     */
    public RestUser updateUser(RestUser restUser) throws AccessDeniedException  {
        User user = new User();
        user.setId(restUser.getId());
        user.setLogin(restUser.getUsername());
        if (!Utils.checkNullEmpty(restUser.getPassword())) {
            user.setPassword(User.encodePassword(restUser.getPassword()));
        }
        user.setAllowedSections(restUser.getAllowedSections());
        user.setGroupAccessType(restUser.getGroupAccessType());
        user.setUserType       (restUser.getUserType());
        if (!Utils.checkNullEmpty(restUser.getGroups())) {
            for (RestGroup restGroup : restUser.getGroups()) {
                user.getGroups().add(restGroup.getId());
            }
        }
        
        user = commonServiceManager.getCommonDirectorDataService().saveUser(user);
        return toRestUser(user);
    }



    /**
     * Returns true whenever deleteUserById returns without throwing.
     */
    public boolean deleteUser(String userId) throws IOException {

        commonServiceManager.getCommonDirectorDataService().deleteUserById(userId);
        return true;
    }


    /**
     * A null or empty input yields an empty list; users are ordered by username through
     * SortableStrings.
     */
    public List<RestUser> toRestList(List<User> users) throws AccessDeniedException {
        List<RestUser> restList = new ArrayList<>();
        if (!Utils.checkNullEmpty(users)) {
            for (User user : users) {
                restList.add(toRestUser(user));
            }
        }
        restList.sort(new Comparator<RestUser>() {

            @Override
            public int compare(RestUser o1, RestUser o2) {
                return new SortableStrings().compare(o1.getUsername(), o2.getUsername());
            }
        });
        return restList;
    }

    public RestUser toRestUser(User user) throws AccessDeniedException {
        RestUser restUser = new RestUser();
        restUser.setId              (user.getId());
        restUser.setUserType        (user.getUserType());
        restUser.setGroupAccessType (user.getGroupAccessType());
        restUser.setUsername        (user.getLogin());
        restUser.setAllowedSections (user.getAllowedSections());
        // In control-UI-only mode the group lookup is skipped and groups keep whatever a new
        // RestUser holds.
        if (!commonServiceManager.getCommonConfigService().isControlUIAppOnly()) {
            restUser.setGroups      (commonServiceManager.getCommonGroupService().getUserGroups(user));
        }
        restUser.setChangePasswordOnLogin(user.isChangePasswordOnLogin());
        return restUser;
    }

    public RestUser getUserByUsername(String username) throws AccessDeniedException {
        User user = commonServiceManager.getCommonDirectorDataService().findUserByUserName(username);
        // An unknown username gives null rather than an exception.
        return user == null ? null : toRestUser(user);
    }

    public boolean validateUsernamePassword(String username, String password) {
        User user = commonServiceManager.getCommonDirectorDataService().findUserByUserName(username);

        if (user != null) {
            // The password must arrive as valid Base64 and is decoded with the platform charset;
            // malformed input makes decode throw IllegalArgumentException. An unknown user returns
            // false before any decoding.
            String plainPassword = new String(Base64.getDecoder().decode(password.getBytes()));
            boolean valid = User.matchesPassword(plainPassword, user.getPassword());
            if (valid && !User.isHashed(user.getPassword())) {
                // a password of the older encrypted form is stored hashed from now on
                user.setPassword(User.encodePassword(plainPassword));
                commonServiceManager.getCommonDirectorDataService().saveUser(user);
            }
            return valid;
        }
        return false;
    }

    public List<Map<String, Object>> getActiveUsers() {
        return commonServiceManager.getCommonLoginService().getActiveUsers();
    }

    /**
     * Returns null when the request has no logged-in user.
     */
    public Object getCurrentUser(Request req) throws AccessDeniedException {
        User user = commonServiceManager.getCommonLoginService().getCurrentUser(req);
        if (user != null) {
             return toRestUser(user);
        }
        return null;
    }

    /**
     * Unlike validateUsernamePassword, the new password is encoded as given without Base64
     * decoding; saving also clears the change-password-on-login flag, and a missing user or empty
     * password raises invalidRequest.
     */
    public boolean updatePassword(Request req, String password) throws AppException, AccessDeniedException {
        User user = commonServiceManager.getCommonLoginService().getCurrentUser(req);
        if (user == null || Utils.checkNullEmpty(password) ) {
            throw new AppException("invalidRequest");
        }
        user.setPassword(User.encodePassword(password));
        user.setChangePasswordOnLogin(false);
        commonServiceManager.getCommonDirectorDataService().saveUser(user);
        return true;
    }
}
