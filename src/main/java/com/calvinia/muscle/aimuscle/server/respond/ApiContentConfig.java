/*
 * Localized content keyed by language code; each field is one locale's entry and stays null when
 * the JSON lacks that key.
 */
package com.calvinia.muscle.aimuscle.server.respond;

public class ApiContentConfig {

    public ApiContentItem fr;
    public ApiContentItem es;
    public ApiContentItem it;
    public ApiContentItem pt;
    public ApiContentItem de;
    public ApiContentItem en;
    public ApiContentItem zh_TW;
    public ApiContentItem zh_CN;
    public ApiContentItem ko;
    public ApiContentItem ja;
    public ApiContentItem th;
    public ApiContentItem ru;
}
