/*
 * Lists of upload domains, split into cn and other.
 */
package com.calvinia.muscle.aimuscle.server.respond;

import java.util.List;

public class UploadDomainResponse {

    public List<String> cn;

    public List<String> other;
}
