package com.lorredex.push;

import android.app.Application;
import android.os.Build;
import android.os.Process;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Process helpers that need no Context.
 */
final class ProcessUtil {
    private ProcessUtil() {
    }

    /**
     * The name of this process: the first field of /proc/self/cmdline, else the platform's answer
     * (API 28+), else "pid &lt;pid&gt;". Never throws.
     */
    static String getMyProcessName() {
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            // Names longer than 512 bytes are cut at 512.
            byte[] buffer = new byte[512];
            // read returns -1 for an empty file. Clamping to 0 gives an empty name, so the
            // fallbacks are used.
            int length = Math.max(in.read(buffer), 0);
            int end = 0;
            while (end < length && buffer[end] != 0) end++;
            String name = new String(buffer, 0, end, Charset.forName("UTF-8")).trim();
            if (!name.isEmpty()) return name;
        } catch (IOException e) {
            // not readable here; use the fallbacks below
        }
        // Application.getProcessName exists only from API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Application.getProcessName() != null) {
            return Application.getProcessName();
        }
        return "pid " + Process.myPid();
    }
}
