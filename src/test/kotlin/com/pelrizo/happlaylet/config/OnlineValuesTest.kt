package com.pelrizo.happlaylet.config

import com.pelrizo.happlaylet.settings.CitySwitch
import com.pelrizo.happlaylet.settings.RemoteConfig
import online.params.config.store.ConfigStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnlineValuesTest {
    @After
    fun tearDown() {
        // Removes the switch so that other tests start with it off.
        ConfigStore.getInstance().put("shijie", "ad_ck_city_switch", null)
    }

    @Test
    fun remoteConfigReadsOnlineValuesAndNullWhenAbsent() {
        // Relies on the online values of the test build, where as_r_enabled is "1".
        assertEquals("1", RemoteConfig["as_r_enabled"])
        assertNull(RemoteConfig.getOnlineParams("no_such_key"))
        // Off while the key is unset; putting "1" turns it on.
        assertFalse(CitySwitch.isCitySwitchOn())
        ConfigStore.getInstance().put("shijie", "ad_ck_city_switch", "1")
        assertTrue(CitySwitch.isCitySwitchOn())
    }

    @Test
    fun gameConfigReadsTheJsonAndFallsBackToDefaults() {
        // 80 and 1.5 come from the online JSON, so the defaults given here are not used.
        assertEquals(80, GameConfig.getIntConfig("djrdsr", 100))
        assertEquals(1.5f, GameConfig.getFloatConfig("djrdsds", 0f))
        assertEquals(7, GameConfig.getIntConfig("missing", 7))
        // the rules built from it: rdsRule's rate and delay come from the online JSON
        assertEquals(80, RewardRules.rdsRule.rate)
        assertTrue(RewardRules.rdsRule.delayTime >= 1.5)
    }
}
