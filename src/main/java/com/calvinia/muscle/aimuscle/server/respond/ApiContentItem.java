/*
 * One localized block: a title, content lines and button text.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import java.util.List;

public class ApiContentItem {

    public String title;
    public List<String> content;
    public String btnText;

}
