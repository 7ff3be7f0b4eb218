/*
 * Exercises AppToSD against the fixed DATA_APP directory and a temporary SD folder whose space is
 * faked through ShadowStatFs. Each test creates apks through apk(), which records every path in
 * made so removeApks deletes them afterwards. The tests check that moveAppToSD leaves a symlink in
 * DATA_APP pointing at a copy under sdCard/ext/PKG, that moveAppToSystem turns it back into a
 * regular file, and which codes come back when a move is refused.
 */
package com.drarivik.rtkeeper.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** Runs as root on this machine: /data/app/ is the code's fixed path. */
@RunWith(RobolectricTestRunner.class)
public class AppToSDTest {
    private static final String PKG = "com.drarivik.apptosdtest";
    private static final String EXT = "ext";
    private static final byte[] APK = "apk bytes 应用".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * DATA_APP lies outside the temporary folder, so anything created there must be listed here or
     * it would survive the test.
     */
    private final List<Path> made = new ArrayList<Path>();
    private final RootKeeperImp rootKeeper = new RootKeeperImp();
    private final AppToSD appToSD = new AppToSD();
    private String sdCard;

    @Before
    public void setUp() throws Exception {
        // createDirectories does nothing when DATA_APP already exists, and creating it needs write
        // access there, which is why the tests run as root.
        Files.createDirectories(new File(AppToSDConstants.DATA_APP).toPath());
        // The folder name contains a space, so every path the code builds from sdCard contains one
        // too.
        sdCard = tmp.newFolder("sd card").getPath();
        // Registers 100 total, free and available blocks so space checks on the SD path see room.
        ShadowStatFs.registerStats(sdCard, 100, 100, 100);
    }

    @After
    public void removeApks() throws Exception {
        for (Path apk : made) {
            // deleteIfExists tolerates paths the code under test already removed, and on a symlink
            // it removes the link, not its target.
            Files.deleteIfExists(apk);
        }
    }

    private Path apk(String name) throws Exception {
        Path apk = new File(AppToSDConstants.DATA_APP, name).toPath();
        made.add(apk);
        return Files.write(apk, APK);
    }

    /**
     * Where a moved apk is expected: sdCard/ext/PKG/name; an empty name gives the package folder
     * itself.
     */
    private Path sdCopy(String name) {
        return new File(sdCard, EXT + File.separator + PKG + File.separator + name).toPath();
    }

    @Test
    public void moveAppToSDCopiesTheApkAndLinksIt() throws Exception {
        Path apk = apk(PKG + "-1.apk");

        assertEquals(1, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));
        assertTrue(Files.isSymbolicLink(apk));
        // The link target must equal the absolute path of the SD copy.
        assertEquals(sdCopy(PKG + "-1.apk"), Files.readSymbolicLink(apk));
        assertArrayEquals(APK, Files.readAllBytes(sdCopy(PKG + "-1.apk")));
    }

    @Test
    public void moveAppToSystemBringsTheApkBack() throws Exception {
        Path apk = apk(PKG + "-1.apk");
        assertEquals(1, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));
        // Moving back needs stats for the data volume, which setUp registers only for the SD
        // folder.
        ShadowStatFs.registerStats(Environment.getDataDirectory().getPath(), 100, 100, 100);

        assertEquals(1, appToSD.moveAppToSystem(rootKeeper, PKG, sdCard, EXT));
        assertFalse(Files.isSymbolicLink(apk));
        assertArrayEquals(APK, Files.readAllBytes(apk));
        // The package folder on the SD card remains but is empty, so the copy was removed rather
        // than left behind.
        assertEquals(0, sdCopy("").toFile().list().length);
    }

    @Test
    public void getNoExistsPkgNamesNamesOnlyPackagesWithoutApk() throws Exception {
        apk(PKG + "-1.apk");

        // Only PKG has a file in DATA_APP, so only PKG.none comes back.
        assertEquals(Collections.singletonList(PKG + ".none"),
                appToSD.getNoExistsPkgNames(Arrays.asList(PKG, PKG + ".none")));
    }

    @Test
    public void moveAppToSDRefusesBeforeChangingAnything() throws Exception {
        // Each of these is refused before any file exists: an empty name gives 2, a missing SD
        // folder 5, and a package with no apk 7.
        assertEquals(2, appToSD.moveAppToSD(rootKeeper, "", sdCard, EXT));
        assertEquals(5, appToSD.moveAppToSD(rootKeeper, PKG, sdCard + "-none", EXT));
        assertEquals(7, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));

        // An SD copy plus a symlink to it mimics an app that was already moved, which must be
        // refused with 9.
        Path copy = Files.write(Files.createDirectories(sdCopy("")).resolve(PKG + "-1.apk"), APK);
        Path link = new File(AppToSDConstants.DATA_APP, PKG + "-1.apk").toPath();
        // Recorded in made so the link is removed even if an assertion below fails.
        made.add(Files.createSymbolicLink(link, copy));
        assertEquals(9, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));

        // Deleting the link lets apk() write a regular file at the same path.
        Files.delete(link);
        apk(PKG + "-1.apk");
        // Zero free and available blocks leave no room; 10 comes back and the apk is not replaced
        // by a link.
        ShadowStatFs.registerStats(sdCard, 100, 0, 0);
        assertEquals(10, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));
        assertFalse(Files.isSymbolicLink(link));
    }

    @Test
    public void moveAppToSDDeletesOlderApksAndMovesTheLastInSortOrder() throws Exception {
        // The -1 name sorts before -2, so -2 is the one moved and -1 is deleted.
        Path older = apk(PKG + "-1.apk");
        Path last = apk(PKG + "-2.apk");

        assertEquals(1, appToSD.moveAppToSD(rootKeeper, PKG, sdCard, EXT));
        assertFalse(Files.exists(older));
        assertTrue(Files.isSymbolicLink(last));
    }
}
