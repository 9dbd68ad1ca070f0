package com.duanqu.aizhufu.dao;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void opens() {
        PreLoadFlagDao dao = new PreLoadFlagDao(RuntimeEnvironment.getApplication());
        assertEquals(1, dao.getFirstStartupFlag());
        dao.close();
    }
}
