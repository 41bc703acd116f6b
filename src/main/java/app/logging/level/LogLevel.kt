package app.logging.level

/** Log levels in the order the logger compares them: a level after the set one is dropped. */
enum class LogLevel {
    Unknown, No, Error, Warning, Info, Debug
}
