package ru.renrino.devicecalendar;

public final class R {
    private R() {}
}
