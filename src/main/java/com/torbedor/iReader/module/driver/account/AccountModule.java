/*
 * Registers the account feature as an IModule whose only work is returning a new
 * AccountBinderAdapter on each getBinder call; the entry name and dependency list are null, and
 * attach and dettach do nothing.
 */
package com.torbedor.iReader.module.driver.account;

import com.torbedor.iReader.module.idriver.IModule;

import account.AccountBinderAdapter;

import java.util.ArrayList;

public class AccountModule implements IModule<AccountBinderAdapter> {
    @Override
    public AccountBinderAdapter getBinder() {
        return new AccountBinderAdapter();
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
