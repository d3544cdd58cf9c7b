/*
 * Process-wide key-value store. The static put, get and del calls all go through one lazily
 * created instance's HashMap, so entries last until deleted, and a repeated put replaces the
 * earlier value.
 */
package com.dalmeria.studio;

import java.util.HashMap;

public class Cache {
    private HashMap<String, Object> cache;
    private static Cache instance = null;

    public static Cache getInstance() {
        if (instance == null) {
            instance = new Cache();
        }
        return instance;
    }

    public Cache() {
        cache = new HashMap<String, Object>();
    }

    public static void put(String name, Object object){
        getInstance().cache.put(name, object);
    }

    public static Object get(String name){
        return getInstance().cache.get(name);
    }

    public static void del(String name){
        getInstance().cache.remove(name);
    }
}
