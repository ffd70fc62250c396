// Host part: installs the native OpenVPN client stand-in as <app data>/lib/libvpn5.so, where NativeVpnThread runs it.
package zentetro.unblockproxy.turbovpn.vpnmaster.host;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import co.mellevel.standin.NativeVpnClient;

public class NativeClientInstaller {
    // a script that runs the client stand-in with this JVM and the classes folder (or jar) that holds it
    public static void install(Context context) throws IOException {
        File script = new File(context.getFilesDir().getParentFile(), "lib/libvpn5.so");
        script.getParentFile().mkdirs();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // .../classes/co/mellevel/standin/NativeVpnClient.class, or file:/...jar!/co/mellevel/standin/NativeVpnClient.class
        String path = NativeVpnClient.class.getResource("NativeVpnClient.class").getPath();
        String classes = path.substring(0, path.length() - NativeVpnClient.class.getName().length() - 7)
                .replaceFirst("^file:", "").replaceFirst("!$", "");
        Files.write(script.toPath(), ("#!/bin/sh\nexec '" + java + "' -cp '" + classes + "' "
                + NativeVpnClient.class.getName() + " \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        if (!script.setExecutable(true)) throw new IOException("Cannot make " + script + " executable");
    }
}
