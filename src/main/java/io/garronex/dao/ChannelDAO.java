package io.garronex.dao;

public class ChannelDAO {
    private static ChannelDAO inst = null;
    public static ChannelDAO getInstance(RapoDBHelper h) { if (inst == null) inst = new ChannelDAO(); return inst; }
}
