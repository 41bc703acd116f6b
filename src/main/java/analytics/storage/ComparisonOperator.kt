/*
 * Two operators, each carrying a symbol string that ends in a placeholder.
 */
package analytics.storage

enum class ComparisonOperator(val symbol: String) {
    JEST_ONE("=?"),
    EXCEPT_ONE("!=?")
}
