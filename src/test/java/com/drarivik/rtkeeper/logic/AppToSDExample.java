package com.drarivik.rtkeeper.logic;

import android.os.Environment;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Example, run as root on this machine, with Robolectric as the Android host:
 * mvn -B -q test -Dtest=AppToSDExample -Dpkg=&lt;package&gt; -Dsd=&lt;SD card folder&gt; -Dext=&lt;folder name&gt; -Dto=sd
 * (or -Dto=system). The plain mvn -B test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppToSDExample {

    @Test
    public void move() {
        String pkg = System.getProperty("pkg");
        String sd = System.getProperty("sd");
        String ext = System.getProperty("ext");
        String to = System.getProperty("to");
        // The host's part: StatFs reports the real space of the two volumes.
        register(sd);
        register(Environment.getDataDirectory().getPath());

        RootKeeperImp rootKeeper = new RootKeeperImp();
        AppToSD appToSD = new AppToSD();
        System.out.println("packages with no apk: " + appToSD.getNoExistsPkgNames(Collections.singletonList(pkg)));
        int code = "system".equals(to) ? appToSD.moveAppToSystem(rootKeeper, pkg, sd, ext)
                : appToSD.moveAppToSD(rootKeeper, pkg, sd, ext);
        System.out.println("move to " + to + ": " + code);
    }

    private static void register(String path) {
        File file = new File(path);
        ShadowStatFs.registerStats(path, (int) (file.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (file.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (file.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
    }
}
