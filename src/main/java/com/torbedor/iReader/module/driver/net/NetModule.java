/*
 * Registers networking as an IModule that returns a new HttpNetBinder on each getBinder call; the
 * entry name and dependency list are null, and attach and dettach do nothing.
 */
package com.torbedor.iReader.module.driver.net;

import com.torbedor.iReader.module.idriver.IModule;

import app.net.HttpNetBinder;

import java.util.ArrayList;

public class NetModule implements IModule<HttpNetBinder> {

    @Override
    public HttpNetBinder getBinder() {
        return new HttpNetBinder();
    }

    @Override
    public String getEnterName(String hostApplicationId) {
        return null;
    }

    @Override
    public void attach() {

    }

    @Override
    public void dettach() {

    }

    @Override
    public ArrayList<String> dependency() {
        return null;
    }
}
