package com.prilaren.feedback.message;

import com.prilaren.feedback.network.NetworkClient;

class MessageHandler implements NetworkClient.MessageListener {}
