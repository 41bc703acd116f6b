/*
 * Stateless singleton typed as Android's BaseColumns. DatabaseHelper exposes it through its
 * contract field.
 */
package analytics.storage

import android.provider.BaseColumns

object DatabaseContract : BaseColumns
