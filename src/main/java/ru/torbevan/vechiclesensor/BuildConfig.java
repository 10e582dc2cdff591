package ru.torbevan.vechiclesensor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
