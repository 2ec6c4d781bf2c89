/*
 * Plain JUnit tests of PayoutRules' formatting, IBAN cleaning and checks, and name rule.
 */
package com.bravolor.app;

import static org.junit.Assert.*;

import org.junit.Test;

public class PayoutRulesTest {
    @Test public void moneyShowsRiyalsWithTwoDecimals(){ assertEquals("14.50 ريال",PayoutRules.money(1450)); assertEquals("0.05 ريال",PayoutRules.money(5)); }
    @Test public void ibanDropsSpacesAndMakesDigitsAscii(){ assertEquals("SA0380000000608010167519",PayoutRules.iban(" sa03 ٨٠٠٠ 0000 6080 1016 7519 ")); }
    @Test public void validIbanChecksFormCheckDigitsAndBank(){
        assertTrue(PayoutRules.validIban("SA0380000000608010167519","80"));
        // Moving SA03 to the end makes the number end in 281003; with 04 it ends in 281004, one
        // more, so the remainder is 2, not 1.
        assertFalse("check digits",PayoutRules.validIban("SA0480000000608010167519","80"));
        assertFalse("other bank",PayoutRules.validIban("SA0380000000608010167519","10"));
        assertFalse("no bank",PayoutRules.validIban("SA0380000000608010167519",""));
        assertFalse("length",PayoutRules.validIban("SA038000000060801016751","80"));
        assertFalse("country",PayoutRules.validIban("AE0380000000608010167519","80"));
    }
    /**
     * The double space and the empty string fail because each word needs at least one letter.
     */
    @Test public void validNameTakesEnglishWordsOnly(){ assertTrue(PayoutRules.validName("Sara Al Harbi")); assertFalse(PayoutRules.validName("سارة")); assertFalse(PayoutRules.validName("Sara  Harbi")); assertFalse(PayoutRules.validName("")); }
}
