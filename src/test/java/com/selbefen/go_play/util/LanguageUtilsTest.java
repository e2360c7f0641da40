package com.selbefen.go_play.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Contact checks that registration and feedback rest on before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class LanguageUtilsTest {

    @Test
    public void phoneMustBeElevenDigitsStartingWithOne() {
        assertTrue(LanguageUtils.isValidPhone("13800000000"));
        assertFalse(LanguageUtils.isValidPhone("1380000000"));
        assertFalse(LanguageUtils.isValidPhone("23800000000"));
        assertFalse(LanguageUtils.isValidPhone("86 13800000000"));
        assertFalse(LanguageUtils.isValidPhone(""));
    }

    @Test
    public void emailNeedsNameAtDomain() {
        assertTrue(LanguageUtils.isValidEmail("user.name@mail.example.com"));
        assertFalse(LanguageUtils.isValidEmail("user.example.com"));
        assertFalse(LanguageUtils.isValidEmail("user@"));
        assertFalse(LanguageUtils.isValidEmail("13800000000"));
    }
}
