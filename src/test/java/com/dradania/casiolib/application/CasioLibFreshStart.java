package com.dradania.casiolib.application;

import android.app.Application;

import com.dradania.casiolib.util.CasioLibDBHelper;

import java.lang.reflect.Field;

/**
 * CasioLib is a process-wide singleton that keeps its database helper across init() calls; each
 * test gets a fresh application, so the helper made for an earlier one is dropped and the library
 * is initialised anew, as at a first start.
 */
public final class CasioLibFreshStart {
    private CasioLibFreshStart() {
    }

    public static void init(Application app) throws ReflectiveOperationException {
        Field helper = CasioLib.class.getDeclaredField("mCasioLibDBHelper");
        helper.setAccessible(true);
        CasioLibDBHelper previous = (CasioLibDBHelper) helper.get(CasioLib.getInstance());
        if (previous != null) {
            previous.close();
        }
        helper.set(CasioLib.getInstance(), null);
        CasioLib.getInstance().init(app, CasioLibConfig.load(app));
    }
}
