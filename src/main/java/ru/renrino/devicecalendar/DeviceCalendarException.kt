package ru.renrino.devicecalendar

/** Ошибка календаря с кодом, который плагин отдаёт в reject. */
class DeviceCalendarException(val code: String, message: String) : Exception(message)
