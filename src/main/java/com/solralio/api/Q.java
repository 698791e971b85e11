package com.solralio.api;

/**
 * XPI creates one (its field q) and calls nothing on it.
 */
public class Q {
}
