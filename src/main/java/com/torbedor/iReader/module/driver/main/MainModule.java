/*
 * Registers the main feature as an IModule that returns a new MainBinder on each getBinder call;
 * the entry name and dependency list are null, and attach and dettach do nothing.
 */
package com.torbedor.iReader.module.driver.main;

import com.torbedor.iReader.module.idriver.IModule;

import main.MainBinder;

import java.util.ArrayList;

public class MainModule implements IModule<MainBinder> {
    @Override
    public MainBinder getBinder() {
        return new MainBinder();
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
