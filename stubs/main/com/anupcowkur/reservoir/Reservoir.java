/*
 * Stand-in for the Reservoir key-value cache library (com.anupcowkur.reservoir), which no
 * registry here serves. Only the calls the app makes: init, get and put. Each value is kept as
 * gson JSON in a file of its own under the app's cache folder.
 */
package com.anupcowkur.reservoir;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Reservoir {
    private static final Gson gson = new Gson();
    private static File dir;

    /**
     * The maxSize argument is ignored in this stub, so nothing is ever evicted and the folder
     * grows without bound, unlike Reservoir, whose disk cache is capped at that size.
     */
    public static synchronized void init(Context context, long maxSize) throws IOException {
        dir = new File(context.getCacheDir(), "reservoir");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
    }

    public static synchronized <T> T get(String key, Type type) throws IOException {
        File file = fileOf(key);
        if (!file.exists()) {
            throw new FileNotFoundException("no value for " + key);
        }
        return gson.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), type);
    }

    public static synchronized void put(String key, Object value) throws IOException {
        Files.write(fileOf(key).toPath(), gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    private static File fileOf(String key) {
        if (dir == null) {
            throw new IllegalStateException("Reservoir.init was not called");
        }
        return new File(dir, Integer.toHexString(key.hashCode()));
    }
}
