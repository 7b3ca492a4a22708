package com.vk.im.engine.models;

/**
 * The account's counters as account.getCounters answers them (read by GetCountersCall); a missing one is 0.
 */
public final class AccountCounters
{
    public int friends;
    public int messages;
    public int photos;
    public int videos;
    public int notes;
    public int gifts;
    public int events;
    public int groups;
    public int notifications;
    public int sdk;
    public int appRequests;
}
