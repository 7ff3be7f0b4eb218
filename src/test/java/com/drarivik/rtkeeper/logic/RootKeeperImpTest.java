/*
 * Runs real commands through RootKeeperImp, so a working su on the host is required.
 */
package com.drarivik.rtkeeper.logic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RootKeeperImpTest {

    private final RootKeeperImp rootKeeper = new RootKeeperImp();

    @Test
    public void execShAddsEveryPrintedLine() throws Exception {
        List<String> result = new ArrayList<String>();
        // The empty middle line checks that blank lines are kept, and id -u printing 0 checks the
        // command ran as root.
        rootKeeper.execSh("printf 'a b\\n\\nc\\n'; id -u", result);
        assertEquals(Arrays.asList("a b", "", "c", "0"), result);
    }

    @Test
    public void execRcReturnsTheExitCode() throws Exception {
        assertEquals(0, rootKeeper.execRc("true"));
        // A nonzero status shows the shell's exit code passes through su and waitFor unchanged.
        assertEquals(3, rootKeeper.execRc("exit 3"));
    }
}
