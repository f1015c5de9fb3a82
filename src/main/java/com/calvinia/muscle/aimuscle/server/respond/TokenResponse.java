/*
 * Access token returned for a TokenRequest.
 */
package com.calvinia.muscle.aimuscle.server.respond;

public class TokenResponse {

    public String token;
}
