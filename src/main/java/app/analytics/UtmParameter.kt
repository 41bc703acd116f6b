package app.analytics

/**
 * Варианты передаваемых атрибуций в SDK.
 */
enum class UtmParameter {
    /**
     * Источник трафика.
     */
    Source,

    /**
     * Кампания.
     */
    Campaign,

    /**
     * Контент трафика.
     */
    Content,

    /**
     * Способ получения трафика.
     */
    Medium,

    /**
     * Ключевой термин.
     */
    Term,
}
