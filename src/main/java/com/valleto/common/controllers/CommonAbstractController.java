package com.valleto.common.controllers;

import com.valleto.common.helpers.CommonPath;
import com.valleto.common.services.CommonServiceManager;

public class CommonAbstractController implements CommonPath {

    protected CommonServiceManager getCommonServiceManager() {
        return CommonServiceManager.getInstance();
    }

}
