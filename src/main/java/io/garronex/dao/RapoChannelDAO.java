package io.garronex.dao;

public class RapoChannelDAO {
    private static RapoChannelDAO inst = null;
    public static RapoChannelDAO getInstance(RapoDBHelper h) { if (inst == null) inst = new RapoChannelDAO(); return inst; }
}
