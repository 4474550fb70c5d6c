package com.zenrivo.easysquare.user;

/**
 * EventBus event posted when an authentication request has been answered or has failed.
 */
public class AuthenticationFinishedMessage {
}
