package com.nortetix.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AppSettingsTest {
    public static class Bean {
        String name, city, title;

        public void setName(String name) {
            this.name = name;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    @Test
    void appliesLookedUpPropertiesButNotMissingOnes() {
        AppSettings settings = AppSettings.init(key -> key.equals("name") ? "Ann" : null);
        assertSame(settings, AppSettings.getSharedInstance());
        assertThrows(IllegalStateException.class, AppSettings::init);
        settings.setProperty("title", "Dr");
        assertEquals("Ann", settings.getProperty("name"));
        assertNull(settings.getProperty("city"));
        Bean bean = new Bean();
        settings.applySettings(bean);
        assertEquals("Ann", bean.name);
        assertEquals("Dr", bean.title);
        assertNull(bean.city);
    }
}
