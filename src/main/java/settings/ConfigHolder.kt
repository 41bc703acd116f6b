package settings

/**
 * Public holder for the configuration side; initialize creates it before the component provider.
 */
class ConfigHolder
