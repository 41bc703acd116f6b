/*
 * Implements ServiceProvider by holding a mutable, nullable reference to another provider.
 */
package app.service

class DelegateHolder : ServiceProvider {
    var holder: ServiceProvider? = null
}
