package com.ralderia.event;

/**
 * EventBus event telling the account page that the signed-in account changed; it carries no data.
 */
public class AccountEvent {
}
