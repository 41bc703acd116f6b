/*
 * Mutable key and value map; equality and hash follow their current contents.
 */
package analytics.backend

data class Parameter(
        var key: String,
        var values: Map<String, Any>
)
