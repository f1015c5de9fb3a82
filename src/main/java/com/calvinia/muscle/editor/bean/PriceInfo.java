/*
 * Groups subscription text with weekly, monthly, yearly and one-time prices; any of these
 * references stays null until assigned.
 */
package com.calvinia.muscle.editor.bean;

public class PriceInfo {

    public SubInfo subInfo;

    public SubPrice monthlyPrice;
    public SubPrice yearlyPrice;
    public SubPrice onetimePrice;
    public SubPrice weeklyPrice;

    public static class SubPrice {
        public int intPrice;

        public int getIntPrice() {
            return intPrice;
        }
    }

    public static class SubInfo {

        public String text;

        /**
         * Returns text unchanged whatever the language.
         */
        public String getTextByLanguage() {
            return text;
        }
    }

}
