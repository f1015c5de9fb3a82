/*
 * Package-private base that adds nothing to NetworkClient.MessageListener; subclasses supply its
 * callbacks.
 */
package com.prilaren.feedback.message;

import com.prilaren.feedback.http.NetworkClient;

abstract class MessageHandler implements NetworkClient.MessageListener {}
