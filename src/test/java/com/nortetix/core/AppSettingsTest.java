/*
 * Checks that AppSettings is set up once with a lookup function and then serves as the shared
 * instance. Properties come from that function or from setProperty, and applySettings copies them
 * into a bean through its String setters.
 */
package com.nortetix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AppSettingsTest {
    public static class Bean {
        String name, city, title;
        int count;

        public void setName(String name) {
            this.name = name;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setCount(int count) {
            this.count = count;
        }
    }

    @Test
    void appliesLookedUpPropertiesButNotMissingOnes() {
        // The lookup knows only "name", and every other key yields null.
        AppSettings settings = AppSettings.init(key -> key.equals("name") ? "Ann" : null);
        assertSame(settings, AppSettings.getSharedInstance());
        // A second init, here the no-argument form, is refused.
        assertThrows(IllegalStateException.class, AppSettings::init);
        settings.setProperty("title", "Dr");
        settings.setProperty("count", "3");
        assertEquals("Ann", settings.getProperty("name"));
        assertNull(settings.getProperty("city"));
        Bean bean = new Bean();
        settings.applySettings(bean);
        assertEquals("Ann", bean.name);
        assertEquals("Dr", bean.title);
        // A property with no value leaves the field at null.
        assertNull(bean.city);
        assertEquals(0, bean.count, "a setter that takes no String is skipped, as for arguments");
    }
}
