/*
 * Formats reward amounts and checks the bank details a withdrawal is paid to. Amounts are whole
 * halalas, 100 to the riyal.
 */
package com.bravolor.app;

import java.math.BigInteger;
import java.util.Locale;

final class PayoutRules {
    private PayoutRules(){}
    /**
     * Riyals with two decimals, for example 1450 gives "14.50 ريال".
     */
    static String money(int halalas){ return String.format(Locale.US,"%.2f ريال",halalas/100.0); }
    /**
     * Drops white space, upper-cases and turns digits of any script into ASCII, so "sa03 ٨٠00" gives "SA038000".
     */
    static String iban(String text){ StringBuilder clean=new StringBuilder(); for(char ch:text.toUpperCase(Locale.ROOT).toCharArray()){ int digit=Character.digit(ch,10); if(digit>=0) clean.append(digit); else if(!Character.isWhitespace(ch)) clean.append(ch); } return clean.toString(); }
    /**
     * A Saudi IBAN is SA and 22 digits or capitals; moving the first four characters to the end
     * and reading letters as 10 to 35 must leave 1 modulo 97, and characters 5-6 are the bank's
     * code, which must equal the chosen one.
     */
    static boolean validIban(String iban,String bankCode){ if(!iban.matches("SA[0-9A-Z]{22}") || bankCode.isEmpty() || !iban.substring(4,6).equals(bankCode)) return false; StringBuilder digits=new StringBuilder(); for(char ch:(iban.substring(4)+iban.substring(0,4)).toCharArray()) digits.append(Character.digit(ch,36)); return new BigInteger(digits.toString()).mod(BigInteger.valueOf(97)).intValue()==1; }
    /**
     * The holder's name in English letters, words split by single spaces.
     */
    static boolean validName(String name){ return name.matches("[A-Za-z]+( [A-Za-z]+)*"); }
}
